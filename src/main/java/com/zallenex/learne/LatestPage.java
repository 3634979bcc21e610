/*
 * Lists the latest books in pages of 20, with a strip of recommended books requested with size 8.
 * Field initialisers run before the constructor body, so the list, strip layout, loading page and
 * paging helper exist before the constructor sets the adapter and starts loading. PageListHelper
 * builds each page URL and parses the JSON array into Books for the adapter. RecommendTask parses
 * its own array into grid items whose covers report back through onImageLoaded. Clicks on either a
 * list row or a strip item open the detail screen.
 */
package com.zallenex.learne;

import android.akimi.ImageManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenex.learne.api.util.ApiTask;
import com.zallenex.learne.data.Book;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestPage extends Page implements View.OnClickListener,
		ImageManager.ImageDownloaderCallback, AdapterView.OnItemClickListener {
	private ListView mListView = (ListView) mBaseView.findViewById(R.id.list);

	private LinearLayout mLinearLayout = (LinearLayout) mBaseView.findViewById(R.id.latestlist);
	/**
	 * Acts as the list's empty view; refresh reloads the first page of 20.
	 */
	LoadingPage mLoadingPage = new LoadingPage(
			findViewById(R.id.loadingView)) {

		@Override
		public void onRefresh() {
			mPageListHelper.loadPage(0, 20);
		}

		@Override
		public void onOpenSetActivity() {
		}
	};


	public LatestPage(Activity activity) {
		super(activity, View.inflate(activity, R.layout.latestpage_layout,
				null));
		// Assigned here, not at its field, and before loadPage below starts the first page whose
		// completion fills it.
		mAdapter = new BookAdapter(activity, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mLoadingPage.getEmptyView());
		mListView.setOnItemClickListener(this);
		mPageListHelper.loadPage(0, 20);
		loadRecommend();
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url, int tag) {
		// Searches the recommend strip, where RecommendTask tagged each cover with its URL and
		// named this page as callback. A null bitmap is only logged, so the loading drawable
		// stays.
		ImageView imageView = (ImageView) mLinearLayout.findViewWithTag(url);
		if (imageView != null) {
			if (bitmap == null) {
				LogUtil.w("failed:" + url);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	PageListHelper mPageListHelper = new PageListHelper(mListView,
			View.inflate(mActivity,
					R.layout.listview_footer_loading_bar, null)) {

		@Override
		public String onLoadStart(int page, int size) {
			mLoadingPage.showLoading();
			// Converts the zero-based page to the server's one-based p. For example, page 0 with
			// size 20 gives p=1&size=20.
			String url = "http://books.example/json/english/english_list.jsp?&do=list"
					+ "&p=" + (page + 1) + "&size=" + size;
			return url;
		}

		@Override
		public boolean onLoadCompleted(int page, int size, String url,
				String data, boolean requestOk) {
			// The fail text is set first. The list shows it only while it has no rows, so a load
			// that adds books hides it.
			mLoadingPage.showLoadFail();
			if (requestOk && !TextUtils.isEmpty(data)) {
				LogUtil.i(data);
				try {
					JSONArray jsonArray = new JSONArray(data);
					// A short page marks the end. For example, 13 books for size 20 stops paging.
					// A full page of 20 leaves paging on until a later shorter or empty array.
					if (jsonArray.length() != size) {
						setNoMoreData();
					}
					// Auto-notify is off during the loop so that many adds cause one redraw. Every
					// exit inside the try calls notifyDataSetChanged.
					mAdapter.setNotifyOnChange(false);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Book book = Book.create(jsonObject);
						// A book that fails to parse ends this page with false, but the books
						// already added stay and are shown.
						if (book == null) {
							mAdapter.notifyDataSetChanged();
							return false;
						}
						mAdapter.add(book);
					}
					mAdapter.notifyDataSetChanged();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
				}
			}
			return false;
		}

	};
	BookAdapter mAdapter;

	public void loadRecommend() {
		RecommendTask task = new RecommendTask(mActivity);
		task.execute();
	}

	/**
	 * Holds the activity weakly, so a pending request does not keep it reachable. The result is
	 * dropped once the activity is collected.
	 */
	class RecommendTask extends ApiTask {
		WeakReference<Activity> mWeakReference;

		public RecommendTask(Activity activity) {
			super("http://books.example/json/english/english_list.jsp?&do=recomm&p=1&size=8");
			mWeakReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void onApiStart(String url) {

		}

		@Override
		public boolean onApiCompleted(String url, String data, boolean requestOk) {
			Activity activity = mWeakReference.get();
			if (activity == null) {
				return false;
			}
			if (requestOk && !TextUtils.isEmpty(data)) {
				LogUtil.i(data);
				try {
					JSONArray jsonArray = new JSONArray(data);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Book book = Book.create(jsonObject);
						if (book == null) {
							return false;
						}
						// The old strip is cleared only after the first book parses. An empty
						// array or a first-item failure therefore keeps the earlier items.
						if (i == 0) {
							mLinearLayout.removeAllViews();
						}
						View view = View.inflate(activity,
								R.layout.grid_item, null);
						ImageView imageView = (ImageView) view
								.findViewById(R.id.cover);
						// The item view carries the Book for onClick, and the cover carries the
						// URL for onImageLoaded.
						view.setTag(book);
						imageView.setTag(book.getImage());
						view.setOnClickListener(LatestPage.this);
						TextView bookNameTextView = (TextView) view
								.findViewById(R.id.bookName);
						// No-image mode and a missing URL both show the placeholder with the name;
						// only a URL with images enabled hides the name.
						if (LearnApp.getLearnApp().getConfigHelper()
								.isNoImage()) {
							bookNameTextView.setVisibility(View.VISIBLE);
							imageView.setImageResource(R.drawable.noimage_bg);
							bookNameTextView.setText(book.getName());
						} else if (!TextUtils.isEmpty(book.getImage())) {
							bookNameTextView.setVisibility(View.GONE);
							Bitmap bitmap = LearnApp.getImageManager()
									.getBitmap(book.getImage());
							if (bitmap == null) {

								imageView.setImageResource(R.drawable.loading);
								imageView.setTag(book.getImage());
								LearnApp.getImageManager().loadImage(
										book.getImage(), 0, LatestPage.this);
							} else {
								imageView.setImageBitmap(bitmap);
							}
						} else {
							bookNameTextView.setVisibility(View.VISIBLE);
							imageView.setImageResource(R.drawable.noimage_bg);
							bookNameTextView.setText(book.getName());
						}
						mLinearLayout.addView(view);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			} else {
				// Reached on a failed request or an empty body. Retry calls loadRecommend, which
				// starts a fresh task.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示");
				builder.setMessage("获取最新推荐失败，请重试!");
				builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadRecommend();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				return false;
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Recommend items set this page as their click listener and carry their Book as the tag.
		Book book = (Book) v.getTag();
		DetailActivity.launch(mActivity, book.getId());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen for the adapter's Book at the tapped position.
		Book book = mAdapter.getItem(position);
		DetailActivity.launch(mActivity, book.getId());
	}
}
