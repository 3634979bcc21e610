/*
 * Shows a two-tab screen: the first page lists finished downloads from the local database,
 * optionally for one book, and the second hosts the in-progress download page. One cursor feeds
 * the list, is requeried when the download notify broadcast arrives while the screen is resumed,
 * and is walked again on a tap to build a playlist of every listed lesson. A radio group and a
 * ViewPager follow each other so either can switch pages.
 */
package com.zallenex.learne.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallenex.learne.HeadLayoutHelper;
import com.zallenex.learne.LearnApp;
import com.zallenex.learne.PlayActivity;
import com.zallenex.learne.R;
import com.zallenex.learne.UMengActivity;
import com.zallenex.learne.ViewPagerAdapter;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.db.BookDataBaseBuilder;
import com.zallenex.learne.db.LessonDataBaseBuilder;
import com.zallenex.learne.media.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * My downloads: tab 0 lists the finished lessons (of all books, or of one), tab 1 is the
 * DownloadingPage.
 */
public class DownloadActivity extends UMengActivity {
    /**
     * Intent extra with the book to filter on; absent or 0 shows every book.
     */
    public static final String EXTRA_BOOKID = "bookId";

    /** Finished lessons with their book; each row builds a Lesson and a Book. */
    private static final String FINISHED_SQL = "SELECT download._id, lesson.lessonId, lesson.bookId,"
            + " lessonName, url, duration, indexInBook, type, textFileUrl, lrcFileUrl, fileSize,"
            + " bookName, level, descraption, image, count, largeName, smallName"
            + " FROM download JOIN lesson ON download.lessonId = lesson.lessonId"
            + " JOIN book ON download.bookId = book.bookId WHERE complited = 1";

    private RadioGroup mTabGroup;
    private ViewPager mViewPager;
    /**
     * Shared by the list adapter, the notify receiver and the tap handler; the managed-cursor
     * lifecycle closes it.
     */
    private Cursor mFinishedCursor;

    private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requerying refreshes the adapter's rows in place, so a lesson marked complete
            // appears without rebuilding the list.
            mFinishedCursor.requery();
        }
    };

    public static void launch(Context context) {
        launch(context, 0);
    }

    /** bookId 0 lists the finished lessons of every book. */
    public static void launch(Context context, int bookId) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra(EXTRA_BOOKID, bookId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadactivity_layout);
        new HeadLayoutHelper(findViewById(R.id.headLayout), this).setTitle("我的下载");
        int bookId = getIntent().getIntExtra(EXTRA_BOOKID, 0);
        // The book filter goes before ORDER BY and arguments are passed only with it, so the
        // single placeholder is always bound: bookId 7 gives WHERE complited = 1 AND
        // download.bookId = ? with args 7. Ordering by book then indexInBook fixes the row order
        // the playlist reuses.
        mFinishedCursor = LearnApp.getLearnApp().getDbHelper().getWritableDatabase().rawQuery(
                FINISHED_SQL + (bookId == 0 ? "" : " AND download.bookId = ?")
                        + " ORDER BY download.bookId, indexInBook",
                bookId == 0 ? null : new String[] { String.valueOf(bookId) });
        startManagingCursor(mFinishedCursor);

        View finishedView = View.inflate(this, R.layout.listview_layout, null);
        ListView listView = (ListView) finishedView.findViewById(R.id.list);
        // Shown instead of the list while the cursor has no rows.
        listView.setEmptyView(finishedView.findViewById(R.id.empty));
        // CursorAdapter needs a column named _id, which the query's download._id supplies.
        listView.setAdapter(new CursorAdapter(this, mFinishedCursor) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return View.inflate(context, R.layout.downloaded_item, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                Lesson lesson = new LessonDataBaseBuilder().build(cursor);
                ((TextView) view.findViewById(R.id.lessonName)).setText(lesson.getName());
                ((TextView) view.findViewById(R.id.bookName)).setText(cursor.getString(cursor.getColumnIndex("bookName")));
                View deleteFile = view.findViewById(R.id.deleteFile);
                // The row's lesson rides on the button's tag, since rows are reused and the
                // listener must read the lesson bound last.
                deleteFile.setTag(lesson);
                deleteFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LearnApp.getLearnApp().deleteFile((Lesson) v.getTag());
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All listed lessons make the playlist; each plays from its file (getLocalPath).
                Playlist playlist = new Playlist();
                // Walking every row from the first keeps the playlist in list order, so the tapped
                // position selects the same lesson: tapping the fourth row selects index 3.
                for (mFinishedCursor.moveToFirst(); !mFinishedCursor.isAfterLast(); mFinishedCursor.moveToNext()) {
                    playlist.addTrack(new LessonDataBaseBuilder().build(mFinishedCursor),
                            new BookDataBaseBuilder().build(mFinishedCursor));
                }
                playlist.select(position);
                PlayActivity.launchPlay(playlist, getActivity());
            }
        });

        DownloadingPage downloadingPage = new DownloadingPage(this, (TextView) findViewById(R.id.radio1));
        startManagingPage(downloadingPage);
        // List order sets page numbers: finished is page 0, downloading page 1, matching radio0
        // and radio1 below.
        List<View> views = new ArrayList<View>();
        views.add(finishedView);
        views.add(downloadingPage.getView());
        mTabGroup = (RadioGroup) findViewById(R.id.tabGroup);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new ViewPagerAdapter(views));
        // Tabs and pages kept in step both ways, as in DetailActivity.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checking an already checked button does nothing, so this and the tab listener
                // stop after one round.
                mTabGroup.check(position == 0 ? R.id.radio0 : R.id.radio1);
            }
        });
        mTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than radio0 selects page 1.
                mViewPager.setCurrentItem(checkedId == R.id.radio0 ? 0 : 1);
            }
        });
    }

    /** While paused nothing listens; the managed cursor is requeried when the screen restarts. */
    @Override
    protected void onResume() {
        super.onResume();
        // Not exported, so only broadcasts sent from this app reach the receiver.
        registerReceiver(mNotifyReceiver, new IntentFilter(
                "com.zallenex.learne.download.action.NOTIFY_DOWNLOAD"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing each onResume registration with exactly one
        // removal.
        unregisterReceiver(mNotifyReceiver);
        super.onPause();
    }
}
