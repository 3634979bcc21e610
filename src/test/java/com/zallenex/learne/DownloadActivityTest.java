/*
 * Checks the "my downloads" screens for lessons queued through the detail page's download button.
 * With ContentServer.stalled set, each transfer stops after 8192 of its 13312 bytes, which keeps
 * tasks in the downloading tab. refresh advances the main looper so the page's delayed refresh
 * runs, and info looks up a task by lesson id alone.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andfly.download.DownloadInfo;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.download.DownloadActivity;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** My downloads: the downloading tab (DownloadingPage) and the finished lessons. */
public class DownloadActivityTest extends AppTestCase {

	/**
	 * Book 2 has lessons 201 to 205 and book 8 has lessons 801 to 803, giving five and three rows.
	 */
	@Test
	public void downloadingTabPausesResumesAndCancels() throws Exception {
		File lesson1 = new File(LearnApp.BASE_DIR, "2/0000_Lesson 1.mp3");
		ExpandableListView list;
		TextView tab;
		// The try/finally clears stalled even if an assertion fails, so later downloads can
		// complete.
		ContentServer.stalled = true;
		try {
			queueBook(2);
			queueBook(8);
			// Waits until the first lesson of book 2 has reached the stall point.
			waitFor(() -> info(201).mCurrentBytes == 8192);
			DownloadActivity activity = launch(DownloadActivity.class);
			tab = (TextView) activity.findViewById(R.id.radio1);
			tab.performClick();
			idle();
			// The tab title counts two groups, one per book, while both are downloading.
			assertEquals("正在下载(2)", tab.getText());
			// The selected tab is drawn in the title colour, unlike the unselected radio0.
			assertEquals(app.getColor(R.color.title_color), tab.getCurrentTextColor());
			assertTrue(tab.getCurrentTextColor() != ((TextView) activity.findViewById(R.id.radio0)).getCurrentTextColor());
			list = (ExpandableListView) activity.findViewById(R.id.expandableListView1);
			assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
			assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
			View row = child(list, 0, 0);
			assertEquals("Lesson 1", text(row, R.id.lessonName));
			// Integer division gives 8192 * 100 / 13312 = 61, shown as "61%".
			assertEquals(8192 * 100 / 13312 + "%", text(row, R.id.percent));
			// Pauses lesson 201 and cancels lesson 801. After the refresh, book 8's group starts
			// at Lesson 2.
			row.findViewById(R.id.pause).performClick();
			child(list, 1, 0).findViewById(R.id.cancel).performClick();
			refresh();
			assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
			assertEquals("Lesson 2", text(child(list, 1, 0), R.id.lessonName));
		} finally {
			ContentServer.stalled = false;
		}
		// The worker takes the tasks in turn: once the last has finished, the paused one has had its chance.
		waitFor(() -> info(803) != null && info(803).mStatus == 200);
		// With 803 done and 201 paused, only book 2 remains, so the title shows (1).
		refresh();
		assertEquals("正在下载(1)", tab.getText());
		// The cancelled task has no download info left.
		assertEquals(null, info(801));
		View row = child(list, 0, 0);
		// The paused lesson stays checked at 61%, and its file still holds only the first 8192
		// bytes.
		assertTrue(((ToggleButton) row.findViewById(R.id.pause)).isChecked());
		assertEquals(8192 * 100 / 13312 + "%", text(row, R.id.percent));
		assertEquals(8192, lesson1.length());

		// Resuming lets lesson 201 finish from where it stopped.
		row.findViewById(R.id.pause).performClick();
		waitFor(() -> info(201).mStatus == 200);
		// The server's bytes follow i * 7 + 201, truncated to a byte. Matching the whole file
		// shows that the resumed part joined the first 8192 bytes correctly.
		byte[] audio = new byte[13312];
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) (i * 7 + 201);
		}
		assertArrayEquals(audio, Files.readAllBytes(lesson1.toPath()));
		// When no row is left incomplete (column complited = 0), the tab count drops to (0).
		waitFor(() -> count("SELECT count(*) FROM download WHERE complited = 0") == 0);
		refresh();
		assertEquals("正在下载(0)", tab.getText());
	}

	@Test
	public void finishedLessonsListPlayAndDelete() {
		queueBook(2);
		queueBook(8);
		// All five lessons of book 2 and three of book 8 must be complete: 8 rows.
		waitFor(() -> count("SELECT count(*) FROM download WHERE complited = 1") == 8);
		SpaceActivity space = launch(SpaceActivity.class);
		// The space page's download strip shows both books, with book 2 as child 1.
		assertEquals(2, space.downloadItem.linearLayout.getChildCount());
		View book2 = space.downloadItem.linearLayout.getChildAt(1);
		assertEquals(2, ((Book) book2.getTag()).getId());
		book2.performClick();
		// Opening one book lists only its five lessons, while "more" lists all eight.
		ListView lessons = (ListView) next(space, DownloadActivity.class).findViewById(R.id.list);
		assertEquals(5, lessons.getAdapter().getCount());

		space.downloadItem.more.performClick();
		DownloadActivity all = next(space, DownloadActivity.class);
		lessons = (ListView) all.findViewById(R.id.list);
		assertEquals(8, lessons.getAdapter().getCount());
		assertEquals("字母歌与数字歌", text(lessons.getAdapter().getView(0, null, lessons), R.id.bookName));
		// Position 1 is lesson 202. The player takes its local file, named with a zero-based
		// four-digit index and the lesson name.
		lessons.performItemClick(null, 1, 0);
		next(all, PlayActivity.class);
		waitFor(() -> app.getPlayerEngineInterface().isPlaying());
		assertEquals(202, app.getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId());
		assertEquals(DataSource.toDataSource(new File(LearnApp.BASE_DIR, "2/0001_Lesson 2.mp3").getPath()),
				shadowOf(app.getPlayerEngineInterface().getMediaPlayer()).getDataSource());

		// Deleting row 0 removes lesson 201's file, its list row and its download info, and shows
		// a success toast.
		File lesson1 = new File(LearnApp.BASE_DIR, "2/0000_Lesson 1.mp3");
		assertTrue(lesson1.exists());
		lessons.getAdapter().getView(0, null, lessons).findViewById(R.id.deleteFile).performClick();
		idle();
		assertEquals("删除文件成功", ShadowToast.getTextOfLatestToast());
		assertFalse(lesson1.exists());
		assertEquals(7, lessons.getAdapter().getCount());
		assertEquals(null, info(201));
	}

	private void queueBook(int bookId) {
		// Clears old toasts so the wait below sees only the toast from this click.
		ShadowToast.reset();
		detail(bookId).mDetailPage.findViewById(R.id.download).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** Lets the page's delayed refresh run. */
	private static void refresh() {
		// Two seconds of main-looper time lets the page's delayed refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static View child(ExpandableListView list, int group, int child) {
		// Builds a fresh child view (no convertView), so it reflects the adapter's current data.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private DownloadInfo info(int lessonId) {
		// A Lesson carrying only an id is enough for the lookup. The result is null when no task
		// exists for it.
		Lesson lesson = new Lesson();
		lesson.setId(lessonId);
		return app.getDownloadInfo(lesson);
	}
}
