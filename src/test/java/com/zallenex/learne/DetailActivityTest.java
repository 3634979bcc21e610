/*
 * Exercises DetailActivity for single books: its text fields, cover, related books, favourite
 * toggle, free-listen lesson page, and failure handling. detail(id) from the base class opens the
 * activity for a book id. failedDetail makes only the first load fail, so the next request
 * succeeds.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallenex.learne.api.util.Caller;
import com.zallenex.learne.api.util.Helper;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DetailActivityTest extends AppTestCase {

	/**
	 * Reads a TextView's text by id from the detail page. Tests use it for name, level,
	 * description and the related-book slots.
	 */
	private static String text(DetailActivity detail, int id) {
		return ((TextView) detail.mDetailPage.findViewById(id)).getText().toString();
	}

	/** Opens the detail while the server fails, until its reload dialog shows. */
	private DetailActivity failedDetail(int bookId) {
		ContentServer.failing = true;
		DetailActivity detail = launch(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_BOOKID, bookId));
		// Loading shows a ProgressDialog, which is itself an AlertDialog, so the wait skips it and
		// waits for the reload prompt.
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		// Turns failure off before returning, so the retry the test triggers can succeed.
		ContentServer.failing = false;
		return detail;
	}

	@Test
	public void showsBookAndOpensRelated() {
		DetailActivity detail = detail(28);
		assertEquals("新概念英语 第一册", text(detail, R.id.name));
		assertEquals("难度:初级", text(detail, R.id.level));
		// This overload takes the ad layout view and reads the text of its view with id 3.
		assertEquals("天天听英语", text(detail.findViewById(R.id.adLayout), 3));
		assertEquals("新概念英语第一册课文朗读。\n每课一篇短文。", text(detail, R.id.detail));
		ImageView cover = (ImageView) detail.mDetailPage.findViewById(R.id.cover);
		waitFor(() -> showsCover(cover, detail.getBook().getImage()));
		assertEquals("新概念英语 第二册", text(detail, R.id.recommend1));
		assertEquals("VOA慢速英语 第2辑", text(detail, R.id.recommend3));
		// Clicking a related book finishes the current detail and starts a new one for that book.
		detail.mDetailPage.findViewById(R.id.recommend2).performClick();
		assertTrue(detail.isFinishing());
		DetailActivity related = next(detail, DetailActivity.class);
		waitFor(() -> text(related, R.id.name).equals("VOA慢速英语 第1辑"));
	}

	@Test
	public void aFourthRelatedBookIsLeftOut() throws Exception {
		String url = "http://api.example/json/english/english_info.jsp?id=28";
		// Rewrites the cached answer for book 28 so that an extra related book comes first in the
		// list. Only three slots exist, so the slots now show 伊索寓言, 第二册 and 第1辑, and 第2辑, now
		// fourth, is dropped.
		Caller.addRequestCache(url, Helper.doGetString(url).replace("\"list\":[", "\"list\":[{\"name\":\"伊索寓言英文版\",\"id\":4},"));
		DetailActivity detail = detail(28);
		idle();
		assertEquals("伊索寓言英文版", text(detail, R.id.recommend1));
		assertEquals("VOA慢速英语 第1辑", text(detail, R.id.recommend3));
	}

	@Test
	public void favouriteIsStored() {
		// The toggle starts unchecked for a book not yet stored as a favourite.
		ToggleButton favour = (ToggleButton) detail(28).mDetailPage.findViewById(R.id.favour);
		assertFalse(favour.isChecked());
		favour.performClick();
		assertTrue(app.getDbHelper().isFavour(28));
		// A fresh detail for the same book reads the stored favourite back and shows it checked.
		favour = (ToggleButton) detail(28).mDetailPage.findViewById(R.id.favour);
		assertTrue(favour.isChecked());
		favour.performClick();
		assertFalse(app.getDbHelper().isFavour(28));
	}

	@Test
	public void failedLoadOffersRetryOrBack() {
		DetailActivity detail = failedDetail(28);
		// The positive button reloads, and now that the server answers, the name appears.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(detail, R.id.name).equals("新概念英语 第一册"));

		DetailActivity other = failedDetail(29);
		// The negative button gives up and finishes the activity.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void freeListenShowsTheLessons() {
		DetailActivity detail = detail(28);
		// The free-listen button moves the pager to page 1, where the first 20 lessons load.
		detail.mDetailPage.findViewById(R.id.linsten).performClick();
		idle();
		assertEquals(1, detail.mViewPager.getCurrentItem());
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() == 20);
		assertEquals("Lesson 1", detail.mLessonPage.mAdapter.getItem(0).getName());
	}

	@Test
	public void aLoadedBookOutlivesAFailingServer() throws Exception {
		detail(28);
		ContentServer.failing = true;
		// HTTP errors read as no answer; the request cache still serves the book.
		assertNull(Helper.doGetString("http://api.example/json/english/english_info.jsp?id=28"));
		// A second detail for book 28 still shows the name, served from the cache filled by the
		// first load.
		assertEquals("新概念英语 第一册", text(detail(28), R.id.name));
	}
}
