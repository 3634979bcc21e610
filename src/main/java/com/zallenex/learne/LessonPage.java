/*
 * Shows the lessons of one book as a paged list loaded from a JSON web service, and starts
 * playback or downloads from that list. PageListHelper requests pages and feeds the parsed lessons
 * into LessonAdapter, while LoadingPage is the list's empty view and shows either progress or a
 * retry screen. Player, download and refresh callbacks are registered in onResume and removed in
 * onPause. Each of those callbacks only asks RefreshHandler for a refresh, and onRefresh then
 * redraws the rows so the play and download icons stay current. Playing builds a Playlist from
 * every lesson loaded so far and hands it to PlayActivity.
 */
package com.zallenex.learne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andfly.download.DownloadInfo;
import com.andfly.download.DownloadManager;
import com.andfly.download.DownloadObserver;
import com.andfly.download.Downloads;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.media.BaseApplication;
import com.zallenex.learne.media.PlayerEngine;
import com.zallenex.learne.media.PlayerEngineListener;
import com.zallenex.learne.media.Playlist;
import com.zallenex.learne.media.PlaylistEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonPage extends Page implements View.OnClickListener, PlayerEngineListener, DownloadObserver,RefreshHandler.IRefreshListener{

	private PageListHelper mPageListHelper;
	private ListView mListView;
	LessonAdapter mAdapter;
	LoadingPage mLoadingPage;
	/**
	 * Book id sent with each page request and stamped on every lesson; it also keys the
	 * listening-history lookup in onResume.
	 */
	int mBookId;
	/**
	 * Total lesson count reported by the server in the last successful response.
	 */
	int mLessonCount = 0;

	RefreshHandler mRefreshHandler;

	public LessonPage(Activity activity, int bookId) {
		super(activity, View.inflate(activity, R.layout.lessonpage_layout, null));

		mBookId = bookId;
		mContinueLayout = findViewById(R.id.continueLayout);
		mTextContinue = (TextView) findViewById(R.id.txtContinue);
		mBtnContinue = (Button) findViewById(R.id.btnContinue);
		mBtnContinue.setOnClickListener(this);
		mRefreshHandler = new RefreshHandler();

		mListView = (ListView) mBaseView.findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(position);
			}
		});

		mLoadingPage = new LoadingPage(findViewById(R.id.loadingView)) {
			@Override
			public void onRefresh() {
				// Retry from the error screen restarts at page 0 with 20 items per page, the same
				// request the constructor makes.
				mPageListHelper.loadPage(0, 20);
			}

			@Override
			public void onOpenSetActivity() {
			}
		};

		mPageListHelper = new PageListHelper(mListView, View.inflate(mActivity, R.layout.listview_footer_loading_bar, null)) {
			@Override
			public String onLoadStart(int page, int size) {
				mLoadingPage.showLoading();
				// The page number is zero-based but the service counts from 1, so loadPage(0, 20)
				// asks for p=1&size=20 and the next page asks for p=2.
				return "http://lessons.example/json/english/english_chapter_list.jsp?englishId=" + mBookId + "&p=" + (page + 1) + "&size=" + size;
			}

			@Override
			public boolean onLoadCompleted(int page, int size, String url, String data, boolean requestOk) {
				// The failure view is set first, but because the loading view is the list's empty
				// view it can only appear while the adapter still has no rows.
				mLoadingPage.showLoadFail();
				boolean result = false;
				if (requestOk == true && !TextUtils.isEmpty(data)) {
					LogUtil.i(data);
					try {
						JSONObject jsonObject = new JSONObject(data);
						mLessonCount = jsonObject.getInt("count");
						JSONArray jsonArray = jsonObject.getJSONArray("list");

						// A short page marks the end, so 13 items for size 20 stops paging. A last
						// page of exactly 20 needs one more request, which returns 0 items and
						// then stops.
						if (jsonArray.length() != size) {
							setNoMoreData();
						}

						// Adds are batched with change notifications off. Every exit path below
						// calls notifyDataSetChanged once, which also turns ArrayAdapter's
						// auto-notify back on.
						mAdapter.setNotifyOnChange(false);
						for (int i = 0; i < jsonArray.length(); i++) {
							Lesson book = Lesson.create(jsonArray.getJSONObject(i));
							// An item that cannot be parsed ends this page: the lessons added
							// before it stay, and the call reports failure.
							if (book == null) {
								mAdapter.notifyDataSetChanged();
								return result;
							}
							book.setType(Lesson.TYPE_NET);
							book.setNumAlbum(mBookId);
							// The index is the lesson's position in the adapter; for example, the
							// first item of the second page of 20 gets 20. onClick relies on this
							// to match a history entry to its row.
							book.setIndex(mAdapter.getCount());
							mAdapter.add(book);
						}
						mAdapter.notifyDataSetChanged();
						result = true;
					} catch (JSONException e) {
						e.printStackTrace();
						mAdapter.notifyDataSetChanged();
					}
				}
				return result;
			}
		};

		// The adapter must exist before the first loadPage, since onLoadCompleted adds to it.
		mAdapter = new LessonAdapter(activity, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mLoadingPage.getEmptyView());

		mPageListHelper.loadPage(0, 20);

	}

	private PlayerEngine getPlayerEngine() {
		return BaseApplication.getInstance().getPlayerEngineInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a stored history entry for this book shows the continue bar. The entry is kept in
		// the button tag so onClick can resume it, and a saved index of 4 reads as chapter 5.
		HistoryEntry historyEntry = LearnApp.getLearnApp().getDbHelper().getHistory(mBookId, 0);
		if (historyEntry != null) {
			mTextContinue.setText("上次收听至第" + (historyEntry.getTrack().getIndex() + 1) + "章");
			mBtnContinue.setTag(historyEntry);
			mContinueLayout.setVisibility(View.VISIBLE);
		} else {
			mContinueLayout.setVisibility(View.GONE);
		}

		// Listeners registered here are removed in onPause, so refreshes reach the list only while
		// the page is resumed.
		getPlayerEngine().setListener(this);
		mRefreshHandler.setOnRefreshListener(this);
		DownloadManager.getInstance(mActivity).registerDownloadObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPlayerEngine().setListener(null);
		mRefreshHandler.setOnRefreshListener(null);
		DownloadManager.getInstance(mActivity).unregisterDownloadObserver(this);
	}

	@Override
	public void onDownloadChanged(DownloadManager manager) {
		// A download change only triggers a redraw, and getView reads fresh state from LearnApp
		// for each row.
		mRefreshHandler.postRefreshRequest();
	}

	View mContinueLayout;
	TextView mTextContinue;
	Button mBtnContinue;

	@Override
	public void onClick(View v) {
		// The tag is set only in onResume when history exists, and the button is shown only in
		// that case.
		HistoryEntry historyEntry = (HistoryEntry) v.getTag();
		Book book = ((DetailActivity) mActivity).getBook();
		if (book == null) {
			Toast.makeText(mActivity, "获取书籍信息失败", Toast.LENGTH_LONG).show();
			return;
		}
		Lesson lesson = (Lesson) historyEntry.getTrack();
		// If the saved lesson is the one already playing, the player screen is simply opened and
		// current playback continues.
		if (!LearnApp.getLearnApp().isPlaying(lesson)) {
			Playlist playlist = new Playlist();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				PlaylistEntry playlistEntry = new PlaylistEntry();
				playlistEntry.setAlbum(book);
				playlistEntry.setTrack(mAdapter.getItem(i));
				// Indexes equal adapter positions, so the matching entry receives the saved
				// playback position and is selected as the start track.
				if (i == historyEntry.getTrack().getIndex()) {
					playlistEntry.historyPosition = historyEntry.historyPosition;
					playlist.select(historyEntry.getTrack().getIndex());
				}
				playlist.addPlaylistEntry(playlistEntry);
			}
			PlayActivity.launchPlay(playlist, mActivity);
		} else {
			PlayActivity.launch(mActivity);
		}
	}

	private void showDownloadDlg(final Book book, final Lesson lesson) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("提示");
		builder.setMessage("你确定要下载\"" + lesson.getName() + "\",一共" + Formatter.formatFileSize(mActivity, lesson.fileSize));
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// download returns a non-negative value when the task is queued, -1 when adding it
				// failed and -2 when there is no storage card; any other value shows nothing.
				long ret = LearnApp.getLearnApp().download(book, lesson);
				if (ret >= 0) {
					showToast("正在下载，下载进度在我的空间我的下载中查看");
				} else if (ret == -1) {
					showToast("添加下载任务失败...");
				} else if (ret == -2) {
					showToast("没有存储卡，无法下载");
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();

	}

	@Override
	public boolean onTrackStart() {
		return true;
	}

	/**
	 * Every player callback does the same thing: it requests a refresh so the listening icon
	 * follows the playing track.
	 */
	@Override
	public void onTrackChanged(PlaylistEntry playlistEntry) {
		mRefreshHandler.postRefreshRequest();
	}

	@Override
	public void onTrackProgress(int seconds) {
		mRefreshHandler.postRefreshRequest();
	}

	@Override
	public void onTrackBuffering(int percent) {
		mRefreshHandler.postRefreshRequest();
	}

	@Override
	public void onTrackStop(PlaylistEntry playlistEntry) {
		mRefreshHandler.postRefreshRequest();
	}

	@Override
	public void onTrackPause(PlaylistEntry playlistEntry) {
		mRefreshHandler.postRefreshRequest();
	}

	@Override
	public void onTrackStreamError() {
		mRefreshHandler.postRefreshRequest();
	}

	/**
	 * Holds the rows for the loaded lessons and is also the click listener for each row's play and
	 * download buttons, which carry their row position as a tag.
	 */
	class LessonAdapter extends ArrayAdapter<Lesson> implements View.OnClickListener {

		ListView listView;

		public LessonAdapter(Context context, ListView listView) {
			super(context, 0);
			this.listView = listView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every tag, icon, text and listener below is set again for the
			// current lesson.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.lesson_item, null);
			}
			Lesson lesson = getItem(position);

			TextView lessonName = (TextView) convertView.findViewById(R.id.lessonName);

			TextView play = (TextView) convertView.findViewById(R.id.play);
			play.setTag(position);
			play.setOnClickListener(this);
			int playImageId = R.drawable.listen_n;
			if (LearnApp.getLearnApp().isPlaying(lesson)) {
				playImageId = R.drawable.listening;
			}
			play.setCompoundDrawablesWithIntrinsicBounds(0, playImageId, 0, 0);

			TextView download = (TextView) convertView.findViewById(R.id.download);
			download.setTag(position);

			int downloadImageId = R.drawable.download;
			// A downloadable lesson gets the clickable download label. Otherwise the row shows
			// progress from its DownloadInfo and the button's listener is cleared.
			if (LearnApp.getLearnApp().canDownload(lesson)) {
				download.setText("下载");
				download.setOnClickListener(this);
			} else {
				DownloadInfo downloadInfo = LearnApp.getLearnApp().getDownloadInfo(lesson);
				if (downloadInfo != null) {
					int per = 0;
					// The zero-total guard avoids division by zero; 3,000 of 12,000 bytes gives
					// 3000*100/12000 = 25%.
					if (downloadInfo.mTotalBytes > 0) {
						per = (int) (downloadInfo.mCurrentBytes * 100 / downloadInfo.mTotalBytes);
					}
					download.setText(per + "%");
					// Only a successful status switches the icon to the downloaded one.
					if (Downloads.isStatusSuccess(downloadInfo.mStatus)) {
						downloadImageId = R.drawable.downloaded;
					} else {
						Downloads.isStatusCompleted(downloadInfo.mStatus);
					}
					download.setOnClickListener(null);
				}
			}
			download.setCompoundDrawablesWithIntrinsicBounds(0, downloadImageId, 0, 0);

			lessonName.setText(lesson.getName());

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// getView set this tag to the row position.
			int position = (Integer) v.getTag();
			if (v.getId() == R.id.play) {
				play(position);
			} else if (v.getId() == R.id.download) {
				Book book = ((DetailActivity) mActivity).getBook();
				showDownloadDlg(book, getItem(position));
			}

		}
	}

	@Override
	public void onRefresh() {
		// Called through mRefreshHandler; redrawing all rows picks up the current playing and
		// download state.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Tapping the lesson that is already playing only opens the player. Otherwise a new playlist
	 * of every loaded lesson starts at the tapped position; this is not the whole book if more
	 * pages remain. It needs the Book from DetailActivity and stops with a toast if that is
	 * missing.
	 */
	private void play(int position) {
		Book book = ((DetailActivity) mActivity).getBook();
		if (book == null) {
			Toast.makeText(mActivity, "获取书籍信息失败", Toast.LENGTH_LONG).show();
			return;
		}
		Lesson lesson = mAdapter.getItem(position);
		if (!LearnApp.getLearnApp().isPlaying(lesson)) {
			Playlist playlist = new Playlist();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				playlist.addTrack(mAdapter.getItem(i), book);
			}
			playlist.select(position);

			PlayActivity.launchPlay(playlist, mActivity);
		} else {
			PlayActivity.launch(mActivity);
		}
	}
}
