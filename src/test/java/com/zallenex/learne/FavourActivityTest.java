/*
 * Checks the favourites list: ordering, the last-listened line, opening a book, and removal that
 * only happens after the dialog's OK. Favourites are added through the detail page or straight
 * through the database helper before FavourActivity is launched.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zallenex.learne.data.Book;

import org.junit.Test;

public class FavourActivityTest extends AppTestCase {

	@Test
	public void listsFavouritesNewestFirstAndRemovesOnlyOnOk() {
		DetailActivity book28 = detail(28);
		book28.mDetailPage.findViewById(R.id.favour).performClick();
		// Playing lesson index 2 of book 28 makes its row show 收听至:Lesson 3 in place of the level.
		play(book28, 2);
		detail(51).mDetailPage.findViewById(R.id.favour).performClick();
		FavourActivity favour = launch(FavourActivity.class);
		ListView list = (ListView) favour.findViewById(R.id.list);
		// Book 51 was added last and is listed first, showing its level because it has not been
		// played.
		assertEquals(2, list.getChildCount());
		assertEquals("旅游英语900句", text(list.getChildAt(0), R.id.title));
		assertEquals("难度:入门", text(list.getChildAt(0), R.id.level));
		assertEquals("新概念英语 第一册", text(list.getChildAt(1), R.id.title));
		assertEquals("收听至:Lesson 3", text(list.getChildAt(1), R.id.level));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(favour).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(28, intent.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));

		list.getChildAt(0).findViewById(R.id.favour).performClick();
		// Cancelling the dialog leaves book 51 checked and stored.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.favour)).isChecked());
		assertTrue(app.getDbHelper().isFavour(51));
		list.getChildAt(0).findViewById(R.id.favour).performClick();
		// Confirming removes book 51 from the database and the list, leaving book 28 alone.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app.getDbHelper().isFavour(51));
		assertEquals(1, list.getChildCount());
		assertEquals("新概念英语 第一册", text(list.getChildAt(0), R.id.title));
	}

	@Test
	public void aRemovedFavouriteStaysRemovedWhenTheListScrollsUp() {
		// More favourites than the screen shows: removing the first brings a row in from below.
		for (int id = 1; id <= 8; id++) {
			// Adds books 1 to 8, so newest-first puts book 8 in the top row.
			app.getDbHelper().addFavour(Book.create("{\"id\":" + id + ",\"name\":\"Book " + id
					+ "\",\"largeName\":\"\",\"smallName\":\"\",\"count\":1,\"grade\":\"入门\",\"picture\":\"\",\"memo\":\"\"}"));
		}
		ListView list = (ListView) launch(FavourActivity.class).findViewById(R.id.list);
		assertTrue(list.getChildCount() < 8);
		// After the removal a row from below takes the freed slot. Book 8 must stay out of the
		// database.
		list.getChildAt(0).findViewById(R.id.favour).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app.getDbHelper().isFavour(8));
	}
}
