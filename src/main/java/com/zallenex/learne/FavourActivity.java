/*
 * Lists the user's favourite books from the local database and lets each row be opened, downloaded
 * or unfavoured. onCreate queries favour_view with the highest _id first, hands the cursor to
 * CursorListAdapter and shows a text placeholder when the list is empty; onDestroy closes the
 * cursor. Each row builds a Book from the cursor and shows either its level or the last listened
 * track. It loads the cover asynchronously and wires a favour toggle whose unchecking goes through
 * a confirmation dialog. Confirming removes the favourite and requeries the cursor; cancelling
 * rebinds the rows so the toggle returns to its stored state.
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
import com.zallenex.learne.db.BookDataBaseBuilder;
import com.zallenex.learne.db.DbHelper;
import com.zallenex.learne.db.HistoryEntryDataBaseBuilder;
import com.zallenex.learne.download.DownloadBookTask;

public class FavourActivity extends UMengActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;

    Cursor favourCursor;
    CursorListAdapter mAdapter;
    TipsHandler tipsHandler;
    HeadLayoutHelper mHeadLayoutHelper;

    public static void launch(Context context) {
        Intent intent = new Intent(context, FavourActivity.class);
        context.startActivity(intent);
    }

    public DbHelper getDbHelper() {
        return (DbHelper) LearnApp.getInstance().getIDbHelper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_layout);
        mHeadLayoutHelper = new HeadLayoutHelper(findViewById(R.id.headLayout), this);
        mHeadLayoutHelper.setTitle("收藏夹");

        // A null projection and selection return every column and row of the view, ordered by _id
        // descending.
        favourCursor =
                LearnApp.getInstance()
                        .getIDbHelper()
                        .getDatabase()
                        .query("favour_view", null, null, null, null, null, "_id desc");
        startManagingCursor(favourCursor);
        setupViews();
        tipsHandler = new TipsHandler();
        tipsHandler.showTips(
                (TextSwitcher) findViewById(R.id.tipSwitcher), LearnApp.getLearnApp().getProverb()
                        .getProverbs(), ConfigHelper.TIPS_SWITCHER_TIME);
        mListView.setOnItemClickListener(this);
        AdViewHelper.initAd(this);

    }

    private void setupViews() {
        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new CursorListAdapter(this, favourCursor, mListView);
        mListView.setAdapter(mAdapter);
        // Both refresh callbacks are left empty, because the page serves here only for its
        // empty-state text.
        LoadingPage mLoadingPage = new LoadingPage(findViewById(R.id.loadingView)) {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onOpenSetActivity() {

            }

        };
        mLoadingPage.showText("没有任何收藏书籍");
        // The ListView shows this view in place of the list whenever the adapter has no rows.
        mListView.setEmptyView(mLoadingPage.getEmptyView());
    }

    class CursorListAdapter extends CursorAdapter implements ImageManager.ImageDownloaderCallback {
        /**
         * onImageLoaded needs the list to find the row that waits for a given image URL.
         */
        ListView listView;

        public DbHelper getDbHelper() {
            return (DbHelper) LearnApp.getInstance().getIDbHelper();
        }

        @SuppressWarnings("deprecation")
        public CursorListAdapter(Context context, Cursor c, ListView listView) {
            super(context, c);
            this.listView = listView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are plain inflations; bindView sets all per-book state and also runs for
            // recycled rows.
            return View.inflate(context, R.layout.favourlist_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ImageView cover = (ImageView) view.findViewById(R.id.cover);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView level = (TextView) view.findViewById(R.id.level);
            final Book book = new BookDataBaseBuilder().build(cursor);
            LogUtil.i(book.toString());
            title.setText(book.getName());
            // When the row has a lessonId, a HistoryEntry is built from the same cursor row and
            // its track name replaces the level.
            String lessonId = cursor.getString(cursor.getColumnIndex("lessonId"));
            if (TextUtils.isEmpty(lessonId)) {
                level.setText("难度:" + book.getLevel());
            } else {
                HistoryEntry historyEntry = new HistoryEntryDataBaseBuilder().build(cursor);
                level.setText("收听至:" + historyEntry.getTrack().getName());
            }
            // Reset on every bind because a recycled row may have had its cover hidden by no-image
            // mode.
            cover.setVisibility(View.VISIBLE);
            TextView bookNameView = (TextView) view.findViewById(R.id.bookName);
            bookNameView.setVisibility(View.INVISIBLE);
            if (LearnApp.getLearnApp().getConfigHelper().isNoImage()) {
                cover.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(book.getImage())) {
                Bitmap coverBitmap = LearnApp.getImageManager().getBitmap(book.getImage());
                if (coverBitmap == null) {
                    cover.setImageResource(R.drawable.loading);
                    // Tagging with the URL lets onImageLoaded find this ImageView later; a
                    // recycled row retagged for another book will not receive the old image.
                    cover.setTag(book.getImage());
                    LearnApp.getImageManager().loadImage(book.getImage(), 0, this);
                } else {
                    cover.setImageBitmap(coverBitmap);
                }
            } else {
                cover.setImageResource(R.drawable.noimage_bg);
                bookNameView.setVisibility(View.VISIBLE);
                bookNameView.setText(book.name);
            }
            ToggleButton favour = (ToggleButton) view.findViewById(R.id.favour);
            boolean isFavour = getDbHelper().isFavour(book.getId());
            // A recycled row still carries the listener of the book it showed before.
            favour.setOnCheckedChangeListener(null);
            favour.setChecked(isFavour);
            // Keeps the Book's flag in step with the database before the new listener is attached.
            book.setFavour(isFavour);
            favour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    book.setFavour(isChecked);
                    if (isChecked) {
                        if (book != null) {
                            getDbHelper().addFavour(book);
                        }
                    } else {
                        // Unchecking only asks; the database changes if the user confirms, and
                        // cancelling rebinds the row back to checked.
                        showRemoveFavourDlg(book.getId());
                    }
                }
            });
            TextView download = (TextView) view.findViewById(R.id.download);
            // The book travels on the view's tag, so the click reads it back instead of capturing
            // it.
            download.setTag(book);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Book book = (Book) v.getTag();
                    DownloadBookTask.downloadBook(getActivity(), book);
                }
            });
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String url, int code) {
            // Looked up by tag when the callback arrives, since the row that asked may have been
            // recycled or scrolled away; null means no visible row wants this URL.
            final ImageView imageView = (ImageView) listView.findViewWithTag(url);
            if (imageView != null) {
                if (bitmap == null) {
                    LogUtil.w("failed:" + url);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to this position, so the builder reads that
        // row.
        Book book = new BookDataBaseBuilder().build((Cursor) mAdapter.getItem(position));
        DetailActivity.launch(this, book.getId());
    }

    @Override
    protected void onDestroy() {
        // Stops the activity's automatic management before closing the cursor here.
        stopManagingCursor(favourCursor);
        favourCursor.close();
        super.onDestroy();
    }

    void showRemoveFavourDlg(final int bookId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认移除");
        builder.setMessage("你确定将书移除收藏");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDbHelper().removeFavour(bookId);
                // Reruns the query so the adapter refreshes from the database after the removal.
                favourCursor.requery();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebinding re-reads isFavour, which is still true, so the toggle that was just
                // unchecked returns to checked.
                mAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

}
