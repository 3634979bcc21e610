/*
 * Builds a personal space screen with three rows of book covers: recent reading history,
 * favourites and finished downloads. setupViews binds one SpaceItem per section and opens three
 * database cursors, each capped at four rows. onResume requeries those cursors and rebuilds every
 * row from scratch, so coming back to the screen shows new records. Covers that are not cached yet
 * show a loading drawable tagged with their image url, and onImageLoaded fills them in when the
 * image manager calls back. Each cover view carries its HistoryEntry or Book as a tag, which the
 * click listeners read to open the detail or download screen.
 */
package com.zallenex.learne;

import android.akimi.AppConnect;
import android.akimi.ImageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.db.BookDataBaseBuilder;
import com.zallenex.learne.db.HistoryEntryDataBaseBuilder;
import com.zallenex.learne.download.DownloadActivity;

/**
 * Implementing the image callback lets the loadImage calls in onResume pass this activity as the
 * listener for onImageLoaded.
 */
public class SpaceActivity extends UMengActivity implements ImageManager.ImageDownloaderCallback {

    /**
     * Created in setupViews; onResume depends on them existing, since it clears and refills their
     * layouts.
     */
    SpaceItem historyItem, favourItem, downloadItem;
    /**
     * Opened once in setupViews and kept for the activity's life; onResume requeries them instead
     * of opening new ones, and onDestroy closes them.
     */
    Cursor historyCursor, favourCursor, downloadCursor;
    TipsHandler tipsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, because each SpaceItem looks up its views in
        // it.
        setContentView(R.layout.space_layout);
        setupViews();
        tipsHandler = new TipsHandler();
        // A random proverb replaces the tip every TIPS_SWITCHER_TIME ms, that is every 10 seconds.
        tipsHandler.showTips((TextSwitcher) findViewById(R.id.tipSwitcher), LearnApp.getLearnApp()
                .getProverb().getProverbs(), ConfigHelper.TIPS_SWITCHER_TIME);

        // The header button is shown only when AppConnect reports that ads are enabled; otherwise
        // GONE removes it from the layout.
        View zalleNex = findViewById(R.id.zallenexHeadBtn);
        if (AppConnect.getInstance(this).isShowAd()) {
            zalleNex.setVisibility(View.VISIBLE);
            zalleNex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConnect.getInstance(getActivity()).showAppOffers(getActivity());
                }
            });
        } else {
            zalleNex.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the three sections, opens their cursors and, if all three are empty, switches pages;
     * the cover views themselves are built later in onResume.
     */
    private void setupViews() {
        historyItem = new SpaceItem(R.id.history);
        favourItem = new SpaceItem(R.id.favour);
        downloadItem = new SpaceItem(R.id.download);

        historyItem.title.setImageResource(R.drawable.history);
        historyItem.more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HistoryActivity.launch(getActivity());
            }
        });
        favourItem.title.setImageResource(R.drawable.myfavour);
        favourItem.more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FavourActivity.launch(getActivity());
            }
        });
        downloadItem.title.setImageResource(R.drawable.mydownload);
        downloadItem.more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DownloadActivity.launch(getActivity());
            }
        });

        // The LIMIT clause is appended to the orderBy string, so the query returns at most the
        // four most recent rows by date.
        historyCursor = LearnApp.getInstance().getIDbHelper().getDatabase()
                .query("history_view", null, null, null, null, null, "date desc limit 4");
        favourCursor = LearnApp.getInstance().getIDbHelper().getDatabase()
                .query("favour_view", null, null, null, null, null, "date desc limit 4");
        // Only completed rows are kept, grouped by bookId so each book appears once, newest _id
        // first, four at most.
        downloadCursor = LearnApp
                .getLearnApp()
                .getIDbHelper()
                .getDatabase()
                .query("downloading_view", null, "complited = 1", null, "bookId", null,
                        "_id desc limit 4");

        // Managed cursors are deactivated and requeried by the activity itself as it stops and
        // restarts.
        startManagingCursor(historyCursor);
        startManagingCursor(favourCursor);
        startManagingCursor(downloadCursor);
        // nothing recorded yet: switch to the book shelf page
        if (historyCursor.getCount() == 0 && favourCursor.getCount() == 0
                && downloadCursor.getCount() == 0) {
            MainActivity.showPage(1);
        }
    }

    /**
     * Rebuilds all three sections on every resume; the views made by the previous pass are thrown
     * away.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clearing first makes the rebuilt covers replace the old ones instead of being added
        // after them.
        historyItem.linearLayout.removeAllViews();
        if (historyCursor != null) {
            // Requery picks up rows written since the last visit before the cursor is walked from
            // the first row.
            historyCursor.requery();
            historyCursor.moveToFirst();
            historyCursor.moveToFirst();
            // Each row becomes one grid_item view, so with the limit of four a section holds at
            // most four covers.
            while (!historyCursor.isAfterLast()) {
                View convertView = View.inflate(this, R.layout.grid_item, null);
                // History rows are turned into a HistoryEntry whose album is cast to Book for its
                // image url and name.
                HistoryEntry entry = new HistoryEntryDataBaseBuilder().build(historyCursor);
                Book book = (Book) entry.getAlbum();
                ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
                convertView.setTag(entry);
                convertView.setOnClickListener(historyClickListener);
                TextView bookName = (TextView) convertView.findViewById(R.id.bookName);
                // A cover image is used only when images are enabled in settings and the book has
                // an image url; otherwise the book name is shown over a plain background.
                if (!LearnApp.getLearnApp().getConfigHelper().isNoImage()
                        && !TextUtils.isEmpty(book.getImage())) {
                    bookName.setVisibility(View.GONE);
                    Bitmap bitmap = LearnApp.getImageManager().getBitmap(book.getImage());
                    // Not in the image manager's cache: the loading drawable is shown, the view is
                    // tagged with the url so onImageLoaded can find it, and the image is requested
                    // with this activity as callback.
                    if (bitmap == null) {
                        cover.setImageResource(R.drawable.loading);
                        cover.setTag(book.getImage());
                        LearnApp.getImageManager().loadImage(book.getImage(), 0, this);
                    } else {
                        cover.setImageBitmap(bitmap);
                    }

                } else {
                    bookName.setVisibility(View.VISIBLE);
                    cover.setImageResource(R.drawable.noimage_bg);
                    bookName.setText(book.getName());
                }
                historyItem.linearLayout.addView(convertView);
                historyCursor.moveToNext();
            }
            // No child added means the cursor had no rows, so a hint text takes the place of the
            // covers.
            if (historyItem.linearLayout.getChildCount() == 0) {
                TextView emptyText = (TextView) View.inflate(this, R.layout.empty_grid_text, null);
                emptyText.setText("最近没有学习记录，快到书架看看吧!");
                historyItem.linearLayout.addView(emptyText);
            }
        }

        // Same rebuild as the history section, but these covers open through favourClickListener.
        favourItem.linearLayout.removeAllViews();
        if (favourCursor != null) {
            favourCursor.requery();
            favourCursor.moveToFirst();
            favourCursor.moveToFirst();
            while (!favourCursor.isAfterLast()) {
                View convertView = View.inflate(this, R.layout.grid_item, null);
                HistoryEntry entry = new HistoryEntryDataBaseBuilder().build(favourCursor);
                Book book = (Book) entry.getAlbum();
                ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
                convertView.setTag(entry);
                convertView.setOnClickListener(favourClickListener);
                TextView bookName = (TextView) convertView.findViewById(R.id.bookName);
                if (!LearnApp.getLearnApp().getConfigHelper().isNoImage()
                        && !TextUtils.isEmpty(book.getImage())) {
                    bookName.setVisibility(View.GONE);
                    Bitmap bitmap = LearnApp.getImageManager().getBitmap(book.getImage());
                    if (bitmap == null) {
                        cover.setImageResource(R.drawable.loading);
                        cover.setTag(book.getImage());
                        LearnApp.getImageManager().loadImage(book.getImage(), 0, this);
                    } else {
                        cover.setImageBitmap(bitmap);
                    }
                } else {
                    bookName.setVisibility(View.VISIBLE);
                    cover.setImageResource(R.drawable.noimage_bg);
                    bookName.setText(book.getName());
                }
                favourItem.linearLayout.addView(convertView);
                favourCursor.moveToNext();
            }
            if (favourItem.linearLayout.getChildCount() == 0) {
                TextView emptyText = (TextView) View.inflate(this, R.layout.empty_grid_text, null);
                emptyText.setText("你还没有收藏，快到书架寻找你喜欢的书籍吧!");
                favourItem.linearLayout.addView(emptyText);
            }
        }

        // Same rebuild again, except each row is built as a Book and opens through
        // downloadClickListener.
        downloadItem.linearLayout.removeAllViews();

        if (downloadCursor != null) {
            downloadCursor.requery();
            downloadCursor.moveToFirst();
            downloadCursor.moveToFirst();
            while (!downloadCursor.isAfterLast()) {
                View convertView = View.inflate(this, R.layout.grid_item, null);
                // Download rows build a Book rather than a HistoryEntry, so the tag and
                // downloadClickListener expect a Book.
                Book book = new BookDataBaseBuilder().build(downloadCursor);
                ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
                convertView.setTag(book);
                convertView.setOnClickListener(downloadClickListener);
                TextView bookName = (TextView) convertView.findViewById(R.id.bookName);
                if (!LearnApp.getLearnApp().getConfigHelper().isNoImage()
                        && !TextUtils.isEmpty(book.getImage())) {
                    bookName.setVisibility(View.GONE);
                    Bitmap bitmap = LearnApp.getImageManager().getBitmap(book.getImage());
                    if (bitmap == null) {
                        cover.setImageResource(R.drawable.loading);
                        cover.setTag(book.getImage());
                        LearnApp.getImageManager().loadImage(book.getImage(), 0, this);
                    } else {
                        cover.setImageBitmap(bitmap);
                    }
                } else {
                    bookName.setVisibility(View.VISIBLE);
                    cover.setImageResource(R.drawable.noimage_bg);
                    bookName.setText(book.getName());
                }
                downloadItem.linearLayout.addView(convertView);
                downloadCursor.moveToNext();
            }
        }
        // Also reached when the cursor is null, so the section always shows either covers or the
        // hint.
        if (downloadItem.linearLayout.getChildCount() == 0) {
            TextView emptyText = (TextView) View.inflate(this, R.layout.empty_grid_text, null);
            emptyText.setText("当前还没有下载，到书架下载你喜欢的书籍吧!");
            downloadItem.linearLayout.addView(emptyText);
        }
    }

    /**
     * Called by the image manager when a requested image finishes, whether or not it loaded.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String url, int status) {
        // covers waiting for this image are tagged with its url
        ImageView cover = (ImageView) getWindow().getDecorView().findViewWithTag(url);
        // No view carries the url as a tag any more, so the result has nowhere to go and is
        // dropped.
        if (cover != null) {
            // Untagged, so the next callback for this url finds the book's next cover.
            cover.setTag(null);
            // A null bitmap means the load failed; the cover keeps its loading drawable and only a
            // warning is logged.
            if (bitmap == null) {
                LogUtil.w("failed:" + url);
            } else {
                cover.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * History and favourite covers carry a HistoryEntry tag; the book id of its album opens
     * DetailActivity.
     */
    View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HistoryEntry entry = (HistoryEntry) v.getTag();
            DetailActivity.launch(getActivity(), entry.getAlbum().getId());
        }
    };
    View.OnClickListener favourClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HistoryEntry entry = (HistoryEntry) v.getTag();
            DetailActivity.launch(getActivity(), entry.getAlbum().getId());
        }
    };
    /**
     * Download covers carry a Book tag, and its id opens the download screen for that book.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Book book = (Book) v.getTag();
            DownloadActivity.launch(getActivity(), book.getId());
        }
    };

    /**
     * Holds the views of one included section; as an inner class it uses the activity's
     * findViewById, so it must be built after setContentView.
     */
    public class SpaceItem {
        public View spaceItem;
        public ImageView title;
        public TextView more;
        public LinearLayout linearLayout;

        public SpaceItem(int resId) {
            spaceItem = findViewById(resId);
            title = (ImageView) spaceItem.findViewById(R.id.title);
            more = (TextView) spaceItem.findViewById(R.id.more);
            linearLayout = (LinearLayout) spaceItem.findViewById(R.id.linearLayout);
        }
    }

    /**
     * stopManagingCursor comes before close, so the activity no longer tracks cursors that have
     * been closed.
     */
    @Override
    protected void onDestroy() {
        stopManagingCursor(historyCursor);
        stopManagingCursor(favourCursor);
        stopManagingCursor(downloadCursor);

        historyCursor.close();
        favourCursor.close();
        downloadCursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the back key skips Activity's default handling, which would finish
        // this activity, and reports the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
