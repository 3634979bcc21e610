/*
 * Shows recently played history as a list backed by one cursor over history_view, newest date
 * first. onCreate opens the cursor and hands it to the inner CursorAdapter. For each row the
 * adapter builds a HistoryEntry and fills in the title, last track and cover, and it wires a
 * favourite toggle to DbHelper. Covers that are not cached are requested from the image manager,
 * whose callback finds the matching ImageView by its URL tag. Tapping a row opens the book's
 * detail screen. Delete-all clears the history table after confirmation and requeries the shared
 * cursor.
 */
package com.zallenex.learne;

import android.akimi.ImageManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallenex.learne.ad.AdViewHelper;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.db.DbHelper;
import com.zallenex.learne.db.HistoryEntryDataBaseBuilder;

/**
 * 最近播放历史，使用游标获取数据库播放历史记录
 */
public class HistoryActivity extends UMengActivity implements
		AdapterView.OnItemClickListener {
	public static void launch(Context context) {
		Intent intent = new Intent(context, HistoryActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Casts the app's IDbHelper to the concrete DbHelper, which the adapter needs for its
	 * addFavour, removeFavour and isFavour calls.
	 */
	public DbHelper getDbHelper() {
		return (DbHelper) LearnApp.getInstance().getIDbHelper();
	}

	CursorListAdapter mAdapter;
	HeadLayoutHelper mHeadLayoutHelper;
	private ListView mListView;
	Cursor historyCursor;
	TipsHandler tipsHandler;
	Button mDeleteAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historylist_layout);
		mHeadLayoutHelper=new HeadLayoutHelper(findViewById(R.id.headLayout), this);
		mHeadLayoutHelper.setTitle("最近学习");
		// Reads every row of history_view with no filter. This one cursor serves the adapter, item
		// clicks and the delete-all requery.
		historyCursor = LearnApp.getInstance().getIDbHelper().getDatabase()
				.query("history_view", null, null, null, null, null,
						"date desc");
		// The activity manages this cursor across its lifecycle until onDestroy releases it.
		this.startManagingCursor(historyCursor);
		setupViews();
		tipsHandler=new TipsHandler();
		tipsHandler.showTips((TextSwitcher)findViewById(R.id.tipSwitcher),LearnApp.getLearnApp().getProverb().getProverbs(), ConfigHelper.TIPS_SWITCHER_TIME);
		mListView.setOnItemClickListener(this);	
		AdViewHelper.initAd(this);
		
	}

	private void setupViews() {
		mListView = (ListView) findViewById(R.id.list);	
		mAdapter = new CursorListAdapter(this, historyCursor, mListView);
		mListView.setAdapter(mAdapter);
		// The loading page is used only for its empty view, so its refresh and settings hooks do
		// nothing.
		LoadingPage mLoadingPage =new LoadingPage(findViewById(R.id.loadingView)) {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onOpenSetActivity() {
			}
		};
		mLoadingPage.showText("没有任何播放记录");
		// The list shows this "no records" view whenever the cursor has no rows, including right
		// after delete-all.
		mListView.setEmptyView(mLoadingPage.getEmptyView());
		mDeleteAll=(Button)this.findViewById(R.id.btnDeteleAll);
		mDeleteAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteAllDlg();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// CursorAdapter.getItem returns the shared cursor moved to this position, so the builder
		// reads that row.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		HistoryEntryDataBaseBuilder builder = new HistoryEntryDataBaseBuilder();
		HistoryEntry entry = builder.build(cursor);
		Book book = (Book) entry.getAlbum();
		DetailActivity.launch(this, book.getId());
	}

	@Override
	protected void onDestroy() {
		// Stops management before closing, so the activity no longer tracks a cursor it is about
		// to close.
		this.stopManagingCursor(historyCursor);
		historyCursor.close();
		super.onDestroy();
	}

	/**
	 * Keeps the ListView so that download callbacks can search its attached rows for the ImageView
	 * tagged with a URL.
	 */
	class CursorListAdapter extends CursorAdapter implements
			ImageManager.ImageDownloaderCallback {
		ListView listView;

		public CursorListAdapter(Context context, Cursor c, ListView listView) {
			super(context, c);
			this.listView = listView;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with no parent. Row content is set in bindView, which runs for both new and
			// recycled views.
			return View.inflate(context, R.layout.historylist_item, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView cover = (ImageView) view.findViewById(R.id.cover);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView level = (TextView) view.findViewById(R.id.level);
			HistoryEntryDataBaseBuilder builder = new HistoryEntryDataBaseBuilder();
			final HistoryEntry entry = builder.build(cursor);
			final Book book = (Book) entry.getAlbum();
			LogUtil.i(book.toString());
			title.setText(book.getName());
			level.setText("收听至:"+entry.getTrack().getName());
			// The cover is reset to visible first, because a recycled view may have been hidden by
			// the no-image setting.
			cover.setVisibility(View.VISIBLE);
			final TextView bookNameView = (TextView) view
					.findViewById(R.id.bookName);
			// Hidden by default; only the branch with no image URL shows the book name over the
			// placeholder.
			bookNameView.setVisibility(View.INVISIBLE);
			if (LearnApp.getLearnApp().getConfigHelper().isNoImage()) {
				cover.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(book.getImage())) {
				Bitmap bitmap = LearnApp.getImageManager().getBitmap(
						book.getImage());
				// On a cache miss the cover shows the loading drawable and is tagged with the URL,
				// so onImageLoaded can find it later. A recycled view gets the new URL as its tag,
				// so a late bitmap for the old URL no longer matches it.
				if (bitmap == null) {
					cover.setImageResource(R.drawable.loading);
					cover.setTag(book.getImage());
					LearnApp.getImageManager().loadImage(book.getImage(), 0,
							this);
				} else {
					cover.setImageBitmap(bitmap);
				}
			} else {
				cover.setImageResource(R.drawable.noimage_bg);
				bookNameView.setVisibility(View.VISIBLE);
				bookNameView.setText(book.getName());
			}
			ToggleButton toggleButton = (ToggleButton) view
					.findViewById(R.id.favour);
			toggleButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							book.setFavour(isChecked);
							if (isChecked) {
								if (book != null) {// 收藏
									getDbHelper().addFavour(book);
								}
							} else {
								getDbHelper().removeFavour(book.getId());
							}
						}
					});
			// This runs after the new listener is attached. If the stored state differs from the
			// recycled toggle's state, the change fires the listener, which calls addFavour or
			// removeFavour with the value just read.
			toggleButton.setChecked(getDbHelper().isFavour(book.getId()));
		}

		/*
		 * 图片下载完成回调
		 * 
		 * @param bitmap
		 *            下载的Bitmap
		 * 
		 * @param url
		 *            该url
		 * 
		 * @param tag
		 *            传进去的tag
		 */
		@Override
		public void onImageLoaded(Bitmap bitmap, String url, int tag) {
			// Searches only the list's attached rows. If the row has scrolled away or been rebound
			// to another URL, nothing is drawn.
			ImageView imageView = (ImageView) listView.findViewWithTag(url);
			if (imageView != null) {
				if (bitmap == null) {
					LogUtil.w("failed:" + url);
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

	}
	
	/**
	 * Only the positive button deletes; cancel just closes the dialog.
	 */
	void showDeleteAllDlg()
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("确认清除记录");
		builder.setMessage("你确定删除全部记录");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every row of history. The requery then refreshes the managed cursor, so
				// the adapter redraws and the empty view appears.
				LearnApp.getInstance().getIDbHelper().getDatabase().delete("history", null, null);
				historyCursor.requery();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
