/*
 * Checks the search screen. Hot keywords come from the bundled list until keys.json in app storage
 * holds a long enough list from the server. Tapping a keyword or typing a query fills a result
 * page. Other cases cover a result with a broken second entry, a query with no hit and an empty
 * box.
 */
package com.zallenex.learne.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenex.learne.AppTestCase;
import com.zallenex.learne.BookshelfActivity;
import com.zallenex.learne.DetailActivity;
import com.zallenex.learne.R;
import com.zallenex.learne.api.util.WSError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestCase {

	private String keyword(SearchActivity search, int i) {
		// The keyword views have the ids textView0 to textView9, looked up here by name.
		int id = search.getResources().getIdentifier("textView" + i, "id", search.getPackageName());
		return ((TextView) search.findViewById(id)).getText().toString();
	}

	@Test
	public void hotKeywordsSearchByTap() {
		BookshelfActivity shelf = launch(BookshelfActivity.class);
		shelf.findViewById(R.id.btnSearch).performClick();
		SearchActivity first = next(shelf, SearchActivity.class);
		// No cache yet: the bundled keywords; the server's are fetched for next time.
		assertEquals("English", keyword(first, 0));
		assertEquals("Classic", keyword(first, 9));
		File keys = first.getFileStreamPath("keys.json");
		// The server's keywords are written to keys.json in the background, and only a later
		// launch reads them.
		waitFor(() -> keys.length() > 0);

		SearchActivity search = launch(SearchActivity.class);
		String[] hot = { "新概念", "VOA", "BBC", "四级", "六级", "雅思", "托福", "儿歌", "口语", "听力" };
		for (int i = 0; i < 10; i++) {
			assertEquals(hot[i], keyword(search, i));
		}
		// Tapping a keyword fills the box and searches. Switcher child 1 is the results page.
		search.findViewById(R.id.textView0).performClick();
		assertEquals("新概念", search.mKeyWords.getText().toString());
		assertEquals(1, search.mViewSwitcher.getDisplayedChild());
		waitFor(() -> search.mResultPage.mAdapter.getCount() == 2);
		assertEquals(28, search.mResultPage.mAdapter.getItem(0).getId());
		((ListView) search.findViewById(R.id.list)).performItemClick(null, 1, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(29, detail.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));
	}

	@Test
	public void aShortKeyListGivesTheBundledKeywords() throws IOException {
		// A cached list with a single keyword counts as too short, so the bundled keywords are
		// shown instead.
		FileOutputStream keys = app.openFileOutput("keys.json", 0);
		keys.write("[{\"name\":\"VOA\"}]".getBytes("UTF-8"));
		keys.close();
		assertEquals("English", keyword(launch(SearchActivity.class), 0));
	}

	@Test
	public void aResultWithABrokenEntryShowsTheBooksBeforeIt() throws WSError {
		breakSecondEntry("http://english.example/json/english/serach_name.jsp?ename=voa");
		SearchActivity search = launch(SearchActivity.class);
		search.mKeyWords.setText("voa");
		search.mSearchButton.performClick();
		waitFor(() -> search.mResultPage.mAdapter.getCount() == 1);
		idle();
		// After idle(), the list has drawn only the one book that comes before the broken entry.
		assertEquals(1, ((ListView) search.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void typedSearchNoHitAndEmptyBox() {
		SearchActivity search = launch(SearchActivity.class);
		search.mKeyWords.setText("voa");
		search.mSearchButton.performClick();
		waitFor(() -> search.mResultPage.mAdapter.getCount() == 10);
		for (int i = 0; i < 10; i++) {
			// Every id must lie between 30 and 39, since id / 10 equals 3.
			assertEquals(3, search.mResultPage.mAdapter.getItem(i).getId() / 10);
		}

		search.mKeyWords.setText("法语");
		search.mSearchButton.performClick();
		// With no hit, the tips show in red and the switcher goes back to child 0.
		waitFor(() -> search.mResultTips.getText().toString().equals("对不起找不到你所要的书籍"));
		assertEquals(0, search.mViewSwitcher.getDisplayedChild());
		assertEquals(Color.RED, search.mResultTips.getCurrentTextColor());

		// An empty box only raises a toast; the tips keep the text from the previous search.
		search.mKeyWords.setText("");
		search.mSearchButton.performClick();
		idle();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertEquals(0, search.mViewSwitcher.getDisplayedChild());
		assertEquals("对不起找不到你所要的书籍", search.mResultTips.getText().toString());
	}
}
