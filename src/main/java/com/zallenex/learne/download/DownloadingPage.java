/*
 * Shows unfinished book downloads as an expandable list: each group row is one book from the
 * downloading_view query, and its children are that book's download rows from the download
 * manager. While the page is resumed it observes the download manager, and each change posts a
 * request through RefreshHandler whose onRefresh requeries the book cursor. A data-set observer on
 * the adapter keeps the external label's group count in step with the list. Pause toggles and
 * cancel links on each child act on the download through the task id stored in the view's tag.
 */
package com.zallenex.learne.download;

import android.akimi.ImageManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andfly.download.DownloadInfo;
import com.andfly.download.DownloadManager;
import com.andfly.download.DownloadObserver;
import com.zallenex.learne.LearnApp;
import com.zallenex.learne.LogUtil;
import com.zallenex.learne.Page;
import com.zallenex.learne.R;
import com.zallenex.learne.RefreshHandler;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.db.BookDataBaseBuilder;

public class DownloadingPage extends Page implements DownloadObserver,
        RefreshHandler.IRefreshListener {
    ExpandableListView mExpandableListView;
    DownloadExpandableListAdapter mAdapter;
    /**
     * Group cursor shared by the adapter and the page; it is requeried in onRefresh and closed in
     * onDestroy.
     */
    Cursor mDownloadingBookCursor;
    RefreshHandler mRefreshHandler;
    /**
     * Label that lives outside this page's layout and shows the number of downloading books.
     */
    TextView textView;

    /**
     * Group rows come from the book cursor, and for each group CursorTreeAdapter asks
     * getChildrenCursor for that group's child rows; it also receives cover images loaded
     * asynchronously.
     */
    class DownloadExpandableListAdapter extends CursorTreeAdapter implements
            ImageManager.ImageDownloaderCallback {
        // Checked means paused (control status 1), unchecked means running (0)
        CompoundButton.OnCheckedChangeListener onPauseListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The tag is the download id stored on the toggle in bindChildView.
                long taskId = (Long) buttonView.getTag();
                if (isChecked) {
                    LearnApp.getLearnApp().setControlStatus(taskId, 1);
                } else {
                    LearnApp.getLearnApp().setControlStatus(taskId, 0);
                }
            }
        };
        View.OnClickListener onCancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the download id stored on the cancel view in bindChildView.
                long taskId = (Long) v.getTag();
                LearnApp.getLearnApp().delete(taskId);
            }
        };
        private Context mContext;
        /**
         * Kept so onImageLoaded can look up a cover view by the image url stored in its tag.
         */
        private ExpandableListView expandableListView;

        public DownloadExpandableListAdapter(Cursor cursor, Context context,
                ExpandableListView expandableListView) {

            // autoRequery is true, so the adapter requeries its cursors when their content
            // changes.
            super(cursor, context, true);

            mContext = context;
            this.expandableListView = expandableListView;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The book id is matched as text against the extras column; for example bookId 12
            // gives the selection extras = '12' AND status <> 200.
            int bookId = groupCursor.getInt(groupCursor
                    .getColumnIndex("bookId"));
            // Unfinished downloads (status other than 200) belonging to this book
            Cursor result = DownloadManager.getInstance(mContext).query(
                    "downloads", null,
                    "extras = '" + bookId + "' AND status <> 200",
                    null, null, null, "hint", null);
            return result;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor,
                boolean isLastChild) {
            // A fresh DownloadInfo is filled from the current child row on every bind.
            DownloadInfo downloadInfo = new DownloadInfo(context);
            downloadInfo.updateFromDatabase(cursor);
            TextView lessonName = (TextView) view
                    .findViewById(R.id.lessonName);
            ProgressBar processBar = (ProgressBar) view
                    .findViewById(R.id.progressBar);
            TextView percent = (TextView) view
                    .findViewById(R.id.percent);
            ToggleButton pause = (ToggleButton) view
                    .findViewById(R.id.pause);
            TextView cancel = (TextView) view.findViewById(R.id.cancel);
            lessonName.setText(downloadInfo.mTitle);
            // Percent stays 0 when the total size is 0 or negative, which avoids dividing by zero;
            // for example 512 of 2048 bytes gives 51200 / 2048 = 25.
            int per = 0;
            if (downloadInfo.mTotalBytes > 0) {
                per = (int) (downloadInfo.mCurrentBytes * 100 / downloadInfo.mTotalBytes);
            }
            processBar.setProgress(per);
            percent.setText(per + "%");
            // The listener is removed before restoring the checked state so that binding a
            // recycled row does not fire onPauseListener and write a control status for the task.
            pause.setOnCheckedChangeListener(null);
            pause.setChecked(downloadInfo.mControl == 1);
            pause.setTag(downloadInfo.mId);
            pause.setOnCheckedChangeListener(onPauseListener);
            cancel.setTag(downloadInfo.mId);
            cancel.setOnClickListener(onCancelListener);
        }

        @Override
        protected void bindGroupView(View convertView, Context context,
                Cursor cursor, boolean isExpanded) {
            // Builds the book from the current group row.
            Book book = new BookDataBaseBuilder().build(cursor);
            ImageView cover = (ImageView) convertView
                    .findViewById(R.id.cover);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView level = (TextView) convertView.findViewById(R.id.level);
            title.setText(book.getName());
            level.setText("难度:" + book.getLevel());
            
            // Rows are recycled, so visibility and the cover's tag are reset on every bind before
            // the branches below change them.
            cover.setVisibility(View.VISIBLE);
            cover.setTag(null);
            TextView bookNameView = (TextView) convertView.findViewById(R.id.bookName);
            bookNameView.setVisibility(View.INVISIBLE);
			// With the no-image setting the cover is hidden entirely and the book name stays
			// invisible.
			if(LearnApp.getLearnApp().getConfigHelper().isNoImage()){
				cover.setVisibility(View.GONE);
			}else{
	            if (!TextUtils.isEmpty(book.getImage())) {
	                // On a cache miss the placeholder is shown, and the cover is tagged with the
	                // url so onImageLoaded can find it with findViewWithTag; the tag reset above
	                // stops a recycled row from matching an old url.
	                Bitmap coverBitmap = LearnApp.getImageManager().getBitmap(
	                        book.getImage());
	                if (coverBitmap == null) {
	                    cover.setImageResource(R.drawable.loading);
	                    cover.setTag(book.getImage());
	                    LearnApp.getImageManager().loadImage(book.getImage(), 0, this);
	                } else {
	                    cover.setImageBitmap(coverBitmap);
	                }
	            } else {
	            	// Without an image url the name text is shown over the default background.
	            	cover.setImageResource(R.drawable.noimage_bg);
	            	bookNameView.setVisibility(View.VISIBLE);
	            	bookNameView.setText(book.name);
	            }
			}

            ImageView status = (ImageView) convertView
                    .findViewById(R.id.status);
            // The icon reflects whether the group is currently expanded.
            status.setImageResource(isExpanded ? R.drawable.expend_close
                    : R.drawable.expend_open);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor,
                boolean isLastChild, ViewGroup parent) {
            View result = View.inflate(context, R.layout.downloading_item,
                    null);
            return result;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor,
                boolean isExpanded, ViewGroup parent) {
            return View.inflate(context, R.layout.list_item, null);
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String url, int type) {
            // findViewWithTag returns null once the row has scrolled away or been rebound to
            // another book, in which case the result is dropped.
            ImageView imageView = (ImageView) expandableListView
                    .findViewWithTag(url);
            if (imageView != null) {
                if (bitmap == null) {
                    LogUtil.w("failed:" + url);
                } else {
                    imageView.setImageBitmap(bitmap);
                }

            }
        }
    }

    public DownloadingPage(Activity activity, TextView textView) {
        // The activity and the page layout inflated here are handed to Page.
        super(activity, View.inflate(activity, R.layout.downloading_page, null));
        this.textView = textView;
        mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView1);
        mRefreshHandler = new RefreshHandler();

        // The empty view is shown while the book cursor has no rows.
        mExpandableListView.setEmptyView(findViewById(R.id.empty));
        // The default indicator is removed because each group row draws its own status icon.
        mExpandableListView.setGroupIndicator(null);
        // SQLiteDatabase.query with selection complited = 0 and groupBy bookId, so each book with
        // unfinished downloads yields one group row.
        mDownloadingBookCursor = LearnApp
                .getLearnApp()
                .getDbHelper()
                .getWritableDatabase()
                .query("downloading_view", null, "complited = 0", null, "bookId", null, null);
        // The activity manages the cursor's lifecycle until onDestroy stops this.
        activity.startManagingCursor(mDownloadingBookCursor);
        mAdapter = new DownloadExpandableListAdapter(mDownloadingBookCursor,
                activity, mExpandableListView);
        // Each data change updates the label with the new group count.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                DownloadingPage.this.textView.setText("正在下载("
                        + mAdapter.getGroupCount() + ")");
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }

        });
        // Sets the initial count, since the observer only fires on later changes.
        textView.setText("正在下载(" + mAdapter.getGroupCount() + ")");
        mExpandableListView.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching both listeners stops refreshes while the page is paused; onResume reattaches
        // them.
        mRefreshHandler.setOnRefreshListener(null);
        DownloadManager.getInstance(mActivity).unregisterDownloadObserver(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mRefreshHandler.setOnRefreshListener(this);
        DownloadManager.getInstance(mActivity).registerDownloadObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Management is stopped before closing so the activity does not later act on a closed
        // cursor.
        mActivity.stopManagingCursor(mDownloadingBookCursor);
        mDownloadingBookCursor.close();
        super.onDestroy();
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager) {
        // The requery is not done here; it happens in onRefresh when RefreshHandler delivers the
        // request.
        mRefreshHandler.postRefreshRequest();
    }

    @Override
    public void onRefresh() {
        // Requerying the book cursor notifies the adapter, which rebinds rows and runs the count
        // observer.
        mDownloadingBookCursor.requery();
    }
}
