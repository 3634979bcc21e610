/*
 * Runs a book search against a remote JSON endpoint and lists the returned books, opening
 * DetailActivity when one is tapped. search cancels any running SearchTask, remembers the keyword
 * and callback, and starts a new task. The task clears the list and shows the loading view, then
 * either fills the adapter from the JSON array or reports an empty array through
 * ISearchResult.onNoResult. The loading page's refresh reruns the last search with the stored
 * keyword and callback.
 */
package com.zallenex.learne.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.zallenex.learne.BookAdapter;
import com.zallenex.learne.DetailActivity;
import com.zallenex.learne.LoadingPage;
import com.zallenex.learne.Page;
import com.zallenex.learne.R;
import com.zallenex.learne.api.util.ApiTask;
import com.zallenex.learne.data.Book;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class ResultPage extends Page implements OnItemClickListener {
	public interface ISearchResult {
		public void onNoResult();
	}

	class SearchTask extends ApiTask {
		public SearchTask(String url) {
			super(url);
		}

		@Override
		public void onApiStart(String url) {
			mAdapter.clear();
			mLoadingPage.showLoading();
		}

		@Override
		public boolean onApiCompleted(String url, String result, boolean dataOk) {
			// Because this view is the list's empty view it is only visible while the adapter
			// stays empty, so any added books hide the failure state.
			mLoadingPage.showLoadFail();

			if (dataOk && !TextUtils.isEmpty(result)) {
				try {
					JSONArray array = new JSONArray(result);
					if (array.length() == 0) {
						if (mSearchResult != null) {
							mSearchResult.onNoResult();
						}
					} else {
						// Notifications are paused so adding many books triggers one refresh at
						// the end.
						mAdapter.setNotifyOnChange(false);
						for (int i = 0; i < array.length(); i++) {
							Book book = Book.create(array.getJSONObject(i));
							// A null Book stops the loop and returns false, keeping and showing
							// the books added before it.
							if (book == null) {
								mAdapter.notifyDataSetChanged();
								return false;
							}
							mAdapter.add(book);
						}
						mAdapter.notifyDataSetChanged();
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
				}
			}
			return false;
		}
	}

	class XGEnglishLoadingPage extends LoadingPage {
		public XGEnglishLoadingPage(View baseView) {
			super(baseView);
		}

		@Override
		public void onRefresh() {
			// Relies on a prior search call, since mKeyWord and mSearchResult are only set there.
			search(mKeyWord, mSearchResult);
		}

		@Override
		public void onOpenSetActivity() {
		}
	}

	private ListView mListView;

	LoadingPage mLoadingPage;
	BookAdapter mAdapter;

	public ResultPage(Activity activity, View baseView) {
		super(activity, baseView);
		mListView = (ListView) findViewById(R.id.list);
		mLoadingPage = new XGEnglishLoadingPage(findViewById(R.id.loadingView));
		mAdapter = new BookAdapter(mActivity, mListView);

		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mLoadingPage.getEmptyView());
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Book book = mAdapter.getItem(position);
		// The position indexes the adapter directly, and only the book's id is passed on to
		// DetailActivity.
		DetailActivity.launch(mActivity, book.getId());
	}

	String mKeyWord;
	ISearchResult mSearchResult;
	SearchTask mSearchTask;

	public void search(String keyword, ISearchResult searchResult) {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		mSearchResult = searchResult;
		mKeyWord = keyword;
		// URLEncoder turns a keyword like "a b" into "a+b" for the ename parameter.
		mSearchTask = new SearchTask("http://english.example/json/english/serach_name.jsp?ename=" + URLEncoder.encode(mKeyWord));
		mSearchTask.execute();
	}

	@Override
	protected void onDestroy() {
		// mSearchTask is null until the first search.
		if (mSearchTask != null) {
			if (!mSearchTask.isCancelled()) {
				mSearchTask.cancel(true);
			}
		}
		super.onDestroy();
	}
}
