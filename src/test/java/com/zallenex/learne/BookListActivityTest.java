/*
 * Drives BookListActivity under Robolectric with either a sub-category (Child) or a top category
 * (Group) passed in the intent. The tests check the header title, paging, row reuse, a page with a
 * broken entry, and recreation. Each test builds its intent through list, waits for the adapter to
 * fill from the content server, then reads the ListView and adapter fields directly.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zallenex.learne.data.Child;
import com.zallenex.learne.data.Group;

import java.io.Serializable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BookListActivityTest extends AppTestCase {

	/**
	 * Puts the action code and the serializable category in the intent extras and returns the base
	 * class's controller, so a test can call get() or recreate() on it.
	 */
	private ActivityController<BookListActivity> list(int action, Serializable obj) {
		Intent intent = new Intent(app, BookListActivity.class).putExtra(BookListActivity.EXTRA_ACTION, action)
				.putExtra(BookListActivity.EXTRA_OBJECT, obj);
		return controller(BookListActivity.class, intent);
	}

	/** Shows the first page of 20, then the last book on scrolling to the end. */
	private void pages(BookListActivity books, int lastBook) {
		// A full page holds 20 books. The loop drags at most 30 times and stops as soon as a 21st
		// book arrives.
		waitFor(() -> books.mAdapter.getCount() == 20);
		ListView list = (ListView) books.findViewById(R.id.list);
		for (int i = 0; i < 30 && books.mAdapter.getCount() == 20; i++) {
			drag(list, 200);
		}
		// The next page holds a single book, so the total is 21 and the footer row is gone because
		// no further page is expected.
		waitFor(() -> books.mAdapter.getCount() == 21);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(lastBook, books.mAdapter.getItem(20).getId());
	}

	@Test
	public void categoryListPagesAndOpensDetail() {
		Child child = new Child();
		child.smallId = 21;
		child.smallName = "四六级";
		// The header title comes from the Child's smallName. The sub-category id alone decides
		// which books load.
		BookListActivity books = list(BookListActivity.ACTION_CHILD, child).get();
		assertEquals("四六级", books.mHeadLayoutHelper.mHeadTitle.getText().toString());
		// Sub-category 21 has 21 books, and the last one has id 21.
		pages(books, 21);
		((ListView) books.findViewById(R.id.list)).performItemClick(null, 3, 0);
		// The clicked position maps straight to adapter index 3, so the started detail must carry
		// that book's id.
		Intent detail = shadowOf(books).getNextStartedActivity();
		assertEquals(books.mAdapter.getItem(3).getId(), detail.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));
	}

	@Test
	public void aRecycledRowTakesNoLateCoverOfItsFormerBook() {
		Child child = new Child();
		child.smallId = 21;
		BookListActivity books = list(BookListActivity.ACTION_CHILD, child).get();
		waitFor(() -> books.mAdapter.getCount() == 20);
		ListView list = (ListView) books.findViewById(R.id.list);
		String first = books.mAdapter.getItem(0).getImage(), second = books.mAdapter.getItem(1).getImage();
		// Both covers must already be cached, so getView for row 1 can set the second cover
		// immediately.
		waitFor(() -> LearnApp.getImageManager().getBitmap(first) != null && LearnApp.getImageManager().getBitmap(second) != null);
		// The first book's row is reused for the second book, whose cover is cached; then the first cover's download ends.
		View row = books.mAdapter.getView(1, list.getChildAt(0), list);
		// Simulates the first book's download finishing late for position 0. The reused row now
		// shows book 1, so it must keep the second cover.
		books.mAdapter.onImageLoaded(LearnApp.getImageManager().getBitmap(first), first, 0);
		assertTrue(showsCover((ImageView) row.findViewById(R.id.cover), second));
	}

	@Test
	public void aPageWithABrokenEntryShowsTheBooksBeforeIt() throws Exception {
		// Breaks the second entry of the first-page answer for sub-category 21, so only the entry
		// before it can be shown.
		breakSecondEntry("http://api.books.example/json/english/english_list.jsp?type=0&cateId=21&p=1&size=20");
		Child child = new Child();
		child.smallId = 21;
		BookListActivity books = list(BookListActivity.ACTION_CHILD, child).get();
		waitFor(() -> books.mAdapter.getCount() == 1);
		// Lets the list lay out, so the child count reflects the single adapter item.
		idle();
		assertEquals(1, ((ListView) books.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void groupListSurvivesRecreation() {
		Group group = new Group();
		group.largeId = 3;
		group.largeName = "英语听力";
		group.type = 1;
		ActivityController<BookListActivity> controller = list(BookListActivity.ACTION_GROUP, group);
		waitFor(() -> controller.get().mAdapter.getCount() == 20);
		// After recreation the Group and its title must be restored. Paging then continues as
		// before: group 3's 21st book has id 46.
		controller.recreate();
		BookListActivity books = controller.get();
		assertEquals("英语听力", books.mHeadLayoutHelper.mHeadTitle.getText().toString());
		pages(books, 46);
	}
}
