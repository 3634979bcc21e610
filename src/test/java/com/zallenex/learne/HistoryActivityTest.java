/*
 * Drives the play-history screen end to end. It plays chapters of two books, opens the history
 * list and checks its rows, the favourite toggle on a row, opening a book from a row, and deleting
 * every entry. All steps share one database, so the later checks rely on the rows that the opening
 * plays created.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class HistoryActivityTest extends AppTestCase {

	@Test
	public void listsPlayedBooksNewestFirstAndDeletesAll() {
		DetailActivity book28 = detail(28);
		// Chapter indexes are zero-based: index 2 here, and later index 5, whose row then reads
		// Lesson 6.
		play(book28, 2);
		play(detail(51), 0);
		// Playing another chapter of a book replaces its one row and makes it the newest.
		play(book28, 5);
		HistoryActivity history = launch(HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.list);
		// Three plays give only two rows, because the history keeps one row per book with its
		// latest chapter.
		assertEquals(2, list.getChildCount());
		assertEquals("新概念英语 第一册", text(list.getChildAt(0), R.id.title));
		assertEquals("收听至:Lesson 6", text(list.getChildAt(0), R.id.level));
		assertEquals("旅游英语900句", text(list.getChildAt(1), R.id.title));
		assertEquals("收听至:Lesson 1", text(list.getChildAt(1), R.id.level));

		// Row 1 holds book 51, the older play, so clicking its favour twice must turn the stored
		// flag on and then off again.
		View favour = list.getChildAt(1).findViewById(R.id.favour);
		favour.performClick();
		assertTrue(app.getDbHelper().isFavour(51));
		favour.performClick();
		assertFalse(app.getDbHelper().isFavour(51));

		// Row 0 holds book 28, the newest play, so the item click must start the detail screen
		// with id 28.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(28, intent.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));

		history.findViewById(R.id.btnDeteleAll).performClick();
		// Delete-all asks for confirmation first, and only the positive button clears the list.
		// idle() lets the change reach the adapter before the empty view is checked.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals("没有任何播放记录", text(list.getEmptyView(), R.id.msg));
	}
}
