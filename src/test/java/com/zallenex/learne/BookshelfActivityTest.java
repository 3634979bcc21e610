/*
 * Exercises the bookshelf's three pager pages: latest books, categories (ClassPage) and the rank
 * list. It also covers retry after a failed load and no-image mode. Each test launches
 * BookshelfActivity, switches pages through the radio buttons, waits for the asynchronous loads,
 * then checks the adapters, the six-book strip and the intents started. ContentServer flags and
 * config settings are set before launch because the pages read them while loading.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.zallenex.learne.api.util.Caller;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.Child;
import com.zallenex.learne.data.Group;

import contentserver.ContentServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BookshelfActivityTest extends AppTestCase {

	/**
	 * Reads the next started activity from the Robolectric shadow and requires it to be
	 * DetailActivity. It returns the book id extra, or 0 when the extra is absent.
	 */
	private int openedBook(BookshelfActivity shelf) {
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra(DetailActivity.EXTRA_BOOKID, 0);
	}

	/** Drags the list until a next page is on its way; returns the last row shown when it started. */
	private int dragUntilLoad(ListView list, LatestPage page) {
		// Counts the rows before dragging. The loop then stops at whichever comes first: the
		// helper reports loading, the adapter grows, or 30 drags have been made.
		int count = page.mAdapter.getCount();
		for (int i = 0; i < 30 && !page.mPageListHelper.isLoading() && page.mAdapter.getCount() == count; i++) {
			drag(list, 200);
		}
		// Reports where the list stood when the drags ended, so callers can see how early loading
		// began.
		return list.getLastVisiblePosition();
	}

	@Test
	public void latestPagesToTheEndAndOpensDetail() {
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		LatestPage page = shelf.mLatestPage;
		ListView list = (ListView) page.findViewById(R.id.list);
		waitFor(() -> page.mAdapter.getCount() == 20);
		// The newest book, with id 5, comes first.
		assertEquals(5, page.mAdapter.getItem(0).getId());
		ImageView row = (ImageView) list.getChildAt(0).findViewById(R.id.cover);
		waitFor(() -> showsCover(row, page.mAdapter.getItem(0).getImage()));
		// The next page loads once the footer row is reached.
		assertEquals(20, dragUntilLoad(list, page));
		// Reaching position 20, the footer row just past the 20 books, started the second page.
		waitFor(() -> page.mAdapter.getCount() == 40);
		dragUntilLoad(list, page);
		// The third page is short (20 + 20 + 11 = 51), so the footer is removed and a further drag
		// starts no load.
		waitFor(() -> page.mAdapter.getCount() == 51);
		assertEquals(0, list.getFooterViewsCount());
		drag(list, 200);
		assertFalse(page.mPageListHelper.isLoading());
		// Position 50 is the last row, the book with id 51.
		list.performItemClick(null, 50, 0);
		assertEquals(51, openedBook(shelf));

		// The strip holds six book views, each tagged with its Book.
		ViewGroup strip = (ViewGroup) page.findViewById(R.id.latestlist);
		waitFor(() -> strip.getChildCount() == 6);
		int[] ids = { 4, 49, 28, 48, 1, 26 };
		for (int i = 0; i < 6; i++) {
			Book book = (Book) strip.getChildAt(i).getTag();
			ImageView cover = (ImageView) strip.getChildAt(i).findViewById(R.id.cover);
			assertEquals(ids[i], book.getId());
			waitFor(() -> showsCover(cover, book.getImage()));
		}
		// Strip child 2 is book 28 in the expected order above.
		strip.getChildAt(2).performClick();
		assertEquals(28, openedBook(shelf));
	}

	@Test
	public void autoReadNextLoadsTenRowsEarly() {
		// With auto-read-next on, loading begins while the last visible row is still below 19.
		// Without it, loading waited for the footer at row 20.
		app.getConfigHelper().setAutoReadNext(true);
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		LatestPage page = shelf.mLatestPage;
		waitFor(() -> page.mAdapter.getCount() == 20);
		assertTrue(dragUntilLoad((ListView) page.findViewById(R.id.list), page) < 19);
		waitFor(() -> page.mAdapter.getCount() == 40);
	}

	@Test
	public void failedLoadOffersRetry() {
		// The failure shows the list's error view and also leaves a dialog up.
		ContentServer.failing = true;
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		LatestPage page = shelf.mLatestPage;
		View error = page.findViewById(R.id.load_error);
		waitFor(() -> error.isShown() && ShadowDialog.getLatestDialog() != null);
		// The dialog is kept so that its positive button can be pressed after the list has
		// recovered. That press is what loads the six-book strip.
		AlertDialog recommend = dialog();
		ContentServer.failing = false;
		error.findViewById(R.id.refresh).performClick();
		waitFor(() -> page.mAdapter.getCount() == 20);
		assertFalse(error.isShown());
		// The retry succeeded and hid the error view. Only now is the strip requested again.
		recommend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ViewGroup) page.findViewById(R.id.latestlist)).getChildCount() == 6);
	}

	@Test
	public void categoriesOpenBookLists() {
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		// radio1 moves the pager to page 1, the category page. idle lets the switch run.
		shelf.findViewById(R.id.radio1).performClick();
		idle();
		assertEquals(1, shelf.mViewPager.getCurrentItem());
		ClassPage page = shelf.mClassPage;
		ExpandableListView list = page.mExpandableListView;
		// Four top categories load.
		waitFor(() -> page.mAdapter.getGroupCount() == 4);
		// 英语听力, type 1: its book list
		list.performItemClick(null, 2, 0);
		// Flat position 2 is 英语听力, a type 1 group. Clicking it starts BookListActivity with its
		// Group instead of expanding it.
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(3, ((Group) intent.getSerializableExtra(BookListActivity.EXTRA_OBJECT)).largeId);
		// 少儿英语, type 0: the loading row, then its sub-categories
		list.performItemClick(null, 0, 0);
		// A type 0 group expands and first shows a single loading row as child 0. Its two
		// sub-categories replace that row once they arrive.
		assertTrue(list.isGroupExpanded(0));
		TextView row = (TextView) page.mAdapter.getChildView(0, 0, true, null, list).findViewById(R.id.smallName);
		assertEquals("正在为您加载分类...", row.getText().toString());
		waitFor(() -> page.mAdapter.getChildrenCount(0) == 2);
		assertEquals("少儿故事", ((Child) page.mAdapter.getChild(0, 1)).smallName);
		// Because group 0 is expanded, its children shift the flat positions, so the position of
		// (group 0, child 1) is computed rather than hard-coded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		BookListActivity books = next(shelf, BookListActivity.class);
		// Sub-category 12 (少儿故事) holds two books.
		assertEquals(12, books.mChild.smallId);
		waitFor(() -> books.mAdapter.getCount() == 2);
	}

	@Test
	public void aCategoryWithNoSubCategoriesOpensAgain() {
		// Caches an empty array as the answer to the sub-category request for top category 1, so
		// expanding it yields no children.
		Caller.addRequestCache("http://api.books.example/json/english/small_list.jsp?largeId=1", "[]");
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		shelf.findViewById(R.id.radio1).performClick();
		idle();
		ClassPage page = shelf.mClassPage;
		ExpandableListView list = page.mExpandableListView;
		waitFor(() -> page.mAdapter.getGroupCount() == 4);
		list.performItemClick(null, 0, 0);
		waitFor(() -> page.mAdapter.getChildrenCount(0) == 0);
		// Two more clicks collapse and expand the empty group again. It must end expanded, so an
		// empty result does not stop reopening.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		assertTrue(list.isGroupExpanded(0));
	}

	@Test
	public void rankSortsByLevelAndCyclesProverbs() {
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		shelf.findViewById(R.id.radio2).performClick();
		idle();
		RankPage page = shelf.mRankPage;
		waitFor(() -> page.mAdapter.getCount() == 20);
		// In the default order, these are the first five book ids.
		int[] top = { 29, 26, 9, 46, 28 };
		for (int i = 0; i < top.length; i++) {
			assertEquals(top[i], page.mAdapter.getItem(i).getId());
		}
		// Selection 1 sorts by level. The key gives 入门 books 0 + rank and all others 100 + rank;
		// for example, 入门 rank 3 gives 3 and a later book of rank 2 gives 102. Strictly rising
		// keys prove that 入门 comes first and that each group keeps rank order, as long as ranks
		// stay below 100.
		page.mSortMode.setSelection(1);
		idle();
		int last = -1;
		for (int i = 0; i < 20; i++) {
			RankPage.RankBook book = (RankPage.RankBook) page.mAdapter.getItem(i);
			// 入门 books first, each group in rank order
			int key = ("入门".equals(book.getLevel()) ? 0 : 100) + book.rank;
			assertTrue(key > last);
			last = key;
		}
		assertEquals("入门", page.mAdapter.getItem(0).getLevel());

		// Each new proverb flips the switcher (Robolectric's shadow leaves the text in the second view).
		TextSwitcher tips = (TextSwitcher) page.findViewById(R.id.tipSwitcher);
		// The displayed child index is either 0 or 1, so one flip turns shown into 1 - shown.
		int shown = tips.getDisplayedChild();
		// Ten seconds lets at least one proverb change run.
		idleFor(Duration.ofSeconds(10));
		assertEquals(1 - shown, tips.getDisplayedChild());
		assertTrue(app.getProverb().getProverbs().contains(((TextView) tips.getChildAt(1)).getText().toString()));
	}

	@Test
	public void noImageModeShowsNoCovers() {
		// No-image mode hides each row's cover in the list. The strip shows the book name text in
		// its place.
		app.getConfigHelper().setNoImage(true);
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		LatestPage page = shelf.mLatestPage;
		ListView list = (ListView) page.findViewById(R.id.list);
		ViewGroup strip = (ViewGroup) page.findViewById(R.id.latestlist);
		waitFor(() -> page.mAdapter.getCount() == 20 && strip.getChildCount() == 6);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cover).getVisibility());
		TextView name = (TextView) strip.getChildAt(0).findViewById(R.id.bookName);
		assertTrue(name.isShown());
		assertEquals("伊索寓言英文版", name.getText().toString());
	}
}
