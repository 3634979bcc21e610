/*
 * Loads a ListView page by page as the user scrolls. It adds a footer view to the list and watches
 * scrolling. When the list reaches its last item, or comes within 10 items of it with auto-read
 * on, the next scroll-state change requests page mCurrentPage + 1. Each page is loaded by a
 * LoadTask: onLoadStart builds the URL on the UI thread, onLoading fetches it in the background,
 * and onLoadCompleted decides on the UI thread whether to accept the page. Only an accepted page
 * advances mCurrentPage and is added to the request cache. setNoMoreData removes the footer and
 * stops further requests until reset.
 */
package com.zallenex.learne;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zallenex.learne.api.util.Caller;
import com.zallenex.learne.api.util.WSError;

public abstract class PageListHelper implements AbsListView.OnScrollListener {

	private View mFooterView;
	private ListView mListView;
	private int mCurrentPage;
	/**
	 * Set while a LoadTask runs, so loadPage starts no second task; cleared in onPostExecute or by
	 * reset.
	 */
	private boolean mLoading;
	private boolean mNoMoreData;
	private LoadTask mLoadTask;
	private boolean mLoadMore;
	private boolean mBusy;
	
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * Page size used for requests started by scrolling.
	 */
	private int mPageSize = 20; // 默认
	
	public PageListHelper(ListView listView, View footerView) {
		mListView = listView;
		mFooterView = footerView;
		mLoading = false;
		mNoMoreData = false;
		mListView.addFooterView(mFooterView);
		mListView.setOnScrollListener(this);
		mCurrentPage = 0;
	}
	
	public boolean isBusy(){
		return mBusy;
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}

		// load more at the very end, or within 10 items of it when auto-reading is on
		if (firstVisibleItem + visibleItemCount == totalItemCount
				|| (firstVisibleItem + visibleItemCount + 10 >= totalItemCount && LearnApp
						.getLearnApp().getConfigHelper().isAutoReadNext())) {
			mLoadMore = true;
		} else {
			mLoadMore = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}

		if (!mLoadMore || mNoMoreData) {
			return;
		} else {
			// mCurrentPage advances only when onLoadCompleted accepts a page, so a failed or
			// rejected page is asked for again on the next scroll-state change. For example, after
			// page 3 is accepted this requests page 4.
			loadPage(mCurrentPage + 1, mPageSize);
		}
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/**
	 * A call made while a task is already loading is dropped, not queued, so the caller must
	 * request the page again later.
	 */
	public void loadPage(int page, int pageSize) {
		if (!mLoading) {
			mLoading = true;
			mLoadTask = new LoadTask(page, pageSize);
			mLoadTask.execute();
		}
	}
	
	public boolean isLoading(){
		return mLoading;
	}

	public void setNoMoreData() {
		mListView.removeFooterView(mFooterView);
		mNoMoreData = true;
	}

	/**
	 * Removing the footer before adding it again keeps it in the list once, whether or not
	 * setNoMoreData had taken it out. mCurrentPage is left unchanged.
	 */
	public void reset() {
		mListView.removeFooterView(mFooterView);
		mListView.addFooterView(mFooterView);
		mNoMoreData = false;
		mLoading = false;
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
		}
	}

	/**
	 * Called on the UI thread before the fetch; the returned URL is what onLoading fetches and
	 * what the cache is keyed by.
	 */
	public abstract String onLoadStart(int loadingPage,int pageSize);

	/**
	 * Runs on the background thread. The error is rethrown so that doInBackground can turn it into
	 * a false result.
	 */
	public String onLoading(String url) throws WSError {
		String data = null;
		try {
			data = Caller.doGet(url, true);
		} catch (WSError e) {
			data = null;
			Log.e("HTTP", e.getMessage());
			throw e;
		}
		return data;
	}

	/**
	 * Called on the UI thread with the fetch result, even when it failed and data is null;
	 * returning true marks loadingPage as the new current page.
	 */
	public abstract boolean onLoadCompleted(int loadingPage, int pageSize,
			String url, String data, boolean result);

	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		int loadingPage;
		int pageSize;
		String url;
		String data;

		public LoadTask(int loadingPage, int pageSize) {
			this.loadingPage = loadingPage;
			this.pageSize = pageSize;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result;
			try {
				data = onLoading(url);
				result = true;
			} catch (WSError e) {
				Log.e("HTTP", e.getMessage());
				result = false;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The URL is fixed here, before doInBackground runs, because doInBackground reads this
			// field.
			url = onLoadStart(loadingPage, pageSize);
			LogUtil.i(url);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				if (onLoadCompleted(loadingPage, pageSize, url, data, result)) {
					mCurrentPage = loadingPage;
					Caller.addRequestCache(url, data);
				}
			}
			// Cleared even when the page is rejected, so a later scroll can retry it.
			mLoading = false;
		}

	}
}
