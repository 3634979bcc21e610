/*
 * Hosts the search screen: an input box and button, a ViewSwitcher between the keyword page and
 * the result page, and a tips label. Searches come from the button or from tapped keywords on
 * KeyWordsPage, both through search, which forwards to ResultPage. When the result page reports an
 * empty result, onNoResult switches back to child 0 and restyles the keyword labels.
 */
package com.zallenex.learne.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zallenex.learne.HeadLayoutHelper;
import com.zallenex.learne.R;
import com.zallenex.learne.UMengActivity;
import com.zallenex.learne.search.ResultPage.ISearchResult;

public class SearchActivity extends UMengActivity implements OnClickListener, ISearchResult {

	HeadLayoutHelper mHeadLayoutHelper;

	EditText mKeyWords;
	Button mSearchButton;
	TextView mResultTips;
	ViewSwitcher mViewSwitcher;

	KeyWordsPage mKeyWordsPage;
	ResultPage mResultPage;

	public static void launch(Context context) {
		Intent i = new Intent(context, SearchActivity.class);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);
		mHeadLayoutHelper = new HeadLayoutHelper(findViewById(R.id.headLayout), this);
		mHeadLayoutHelper.setTitle("搜索");
		setupViews();
	}

	void setupViews() {
		mKeyWords = (EditText) findViewById(R.id.keyword);
		mSearchButton = (Button) findViewById(R.id.searchButton);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		mResultTips = (TextView) findViewById(R.id.resultTips);

		mSearchButton.setOnClickListener(this);

		mKeyWordsPage = new KeyWordsPage(this, findViewById(R.id.keywordsPage));

		mResultPage = new ResultPage(this, findViewById(R.id.resultPage));
		startManagingPage(mResultPage);
	}

	@Override
	public void onClick(View v) {
		// Only a zero-length entry is rejected; a keyword made of spaces is still searched.
		if (TextUtils.isEmpty(mKeyWords.getText().toString())) {
			showToast("请输入搜索关键字");
		} else {
			search(mKeyWords.getText().toString());
		}
	}

	public void search(String keyword) {
		// Writing the keyword into the box first lets a tapped keyword appear in the input, and
		// the search then uses the box's text.
		mKeyWords.setText(keyword);
		mResultPage.search(mKeyWords.getText().toString(), this);
		setInputMethodVisibility(mKeyWords, false);
		// Only advances from child 0, so repeated searches stay on the current child.
		if (mViewSwitcher.getDisplayedChild() == 0) {
			mViewSwitcher.showNext();
		}
		mResultTips.setTextColor(Color.BLACK);
		mResultTips.setGravity(Gravity.LEFT);
		mResultTips.setTextSize(13);
		// The label reads "hot keyword search:" in small black left-aligned text; onNoResult
		// replaces it with a red centered apology.
		mResultTips.setText("热门关键搜索:");
	}

	@Override
	public void onNoResult() {
		mViewSwitcher.setDisplayedChild(0);
		mKeyWordsPage.showKeyWords();
		mResultTips.setTextColor(Color.RED);
		mResultTips.setGravity(Gravity.CENTER_HORIZONTAL);
		mResultTips.setTextSize(16);
		mResultTips.setText("对不起找不到你所要的书籍");
	}
}
