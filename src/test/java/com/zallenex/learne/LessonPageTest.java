/*
 * Checks a book's lesson list together with the player. It covers which row is marked as playing,
 * the resume hint and continue button that the stored history position feeds, and the paging of
 * the list. Paging cases include a page whose second entry cannot be read and loading the next
 * page by scrolling. Pausing in the player writes the position, and the continue button reads it
 * back, so the second test depends on that order.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenex.learne.data.HistoryEntry;
import com.zallenex.learne.media.PlayerEngine;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LessonPageTest extends AppTestCase {

	@Test
	public void tapPlaysTheChapterInTheListAndMarksItsRow() {
		// A controller is used instead of launch() so that the same detail screen can be paused
		// and resumed after the player closes.
		ActivityController<DetailActivity> screen = controller(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_BOOKID, 28));
		DetailActivity detail = screen.get();
		// The book loads in the background, and play() needs it to be present.
		waitFor(() -> detail.getBook() != null);
		PlayActivity player = play(detail, 2);
		// Index 2 plays Lesson 3. It is neither the first nor the last lesson, so both prev and
		// next are enabled.
		assertEquals("正在播放:新概念英语 第一册_Lesson 3", player.playingBook.getText().toString());
		assertTrue(player.prev.isEnabled() && player.next.isEnabled());
		// Back to the lessons.
		player.finish();
		// Pausing and resuming makes the page refresh its marks and its continue hint from the
		// history. The two idle seconds give that reload time to finish.
		screen.pause().resume();
		idleFor(Duration.ofSeconds(2));
		assertMarked(detail, 2);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.continueLayout).getVisibility());
		// The hint counts chapters from 1, so index 2 shows as chapter 3.
		assertEquals("上次收听至第3章", text(detail.mLessonPage.getView(), R.id.txtContinue));
		// The lesson ends and the next one plays.
		idleFor(Duration.ofSeconds(60));
		assertMarked(detail, 3);
	}

	/**
	 * Checks the first four rows: only the given row may carry the listening drawable, and every
	 * other row must carry the idle one. Each row is built through getView with no recycled view,
	 * so it reflects the adapter's current state rather than what was last drawn on screen.
	 */
	private static void assertMarked(DetailActivity detail, int row) {
		ListView list = (ListView) detail.findViewById(R.id.list);
		for (int i = 0; i < 4; i++) {
			TextView mark = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.play);
			assertEquals(i == row ? R.drawable.listening : R.drawable.listen_n,
					shadowOf(mark.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	@Test
	public void pauseRecordsThePositionAndContinueResumesThere() {
		PlayerEngine engine = app.getPlayerEngineInterface();
		// Book 8 at index 1 plays Lesson 2.
		PlayActivity player = play(detail(8), 1);
		idleFor(Duration.ofSeconds(12));
		// Tapping play while audio is playing pauses it, and the pause must write the current
		// position to the history.
		player.play.performClick();
		idle();
		int paused = engine.getMediaPlayer().getCurrentPosition();
		HistoryEntry history = app.getDbHelper().getHistory(8, 0);
		assertEquals("大学英语四级听力 第4套", history.getAlbum().getName());
		assertEquals("Lesson 2", history.getTrack().getName());
		// The stored position must equal the player's position at the moment of the pause, and
		// after 12 idle seconds it must be at least 12000 ms.
		assertEquals(paused, history.historyPosition);
		assertTrue(paused >= 12000);
		// Stop releases the media player, so the continue button must later load the lesson anew.
		player.stop.performClick();
		idle();
		assertNull(engine.getMediaPlayer());

		DetailActivity detail = detail(8);
		detail.showPage(1);
		// Book 8 has three lessons, all on page 1.
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() == 3);
		assertEquals("上次收听至第2章", text(detail.mLessonPage.getView(), R.id.txtContinue));
		// Continue opens the player at the stored chapter and seeks to the stored position. The
		// two positions are compared in whole seconds, because playback has already moved on a
		// little by the time of the check.
		detail.findViewById(R.id.btnContinue).performClick();
		player = next(detail, PlayActivity.class);
		waitFor(() -> engine.isPlaying());
		assertEquals("正在播放:大学英语四级听力 第4套_Lesson 2", player.playingBook.getText().toString());
		assertEquals(paused / 1000, engine.getMediaPlayer().getCurrentPosition() / 1000);
	}

	@Test
	public void aPageWithABrokenEntryShowsTheLessonsBeforeIt() throws Exception {
		// Makes the second entry of the first page of book 28's chapter list unreadable; pages
		// hold 20 entries.
		breakSecondEntry("http://lessons.example/json/english/english_chapter_list.jsp?englishId=28&p=1&size=20");
		DetailActivity detail = detail(28);
		detail.showPage(1);
		// Only the entry before the broken one is kept. The adapter holds 1 item, and after idle()
		// the list has drawn exactly one row.
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() == 1);
		idle();
		assertEquals(1, ((ListView) detail.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		DetailActivity detail = detail(28);
		detail.showPage(1);
		ListView list = (ListView) detail.findViewById(R.id.list);
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() == 20);
		// Drags half the list height up to 20 times, and stops as soon as the adapter grows beyond
		// the first page of 20.
		for (int i = 0; i < 20 && detail.mLessonPage.mAdapter.getCount() == 20; i++) {
			drag(list, list.getHeight() / 2);
			idleFor(Duration.ofMillis(100));
		}
		// The second page adds 3 lessons, for 23 in all, the last named Lesson 23 at index 22.
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() == 23);
		assertEquals("Lesson 23", detail.mLessonPage.mAdapter.getItem(22).getName());
	}
}
