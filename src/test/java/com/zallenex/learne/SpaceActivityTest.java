/*
 * Checks the personal space tab. Five books are favourited, one is downloaded and two are played.
 * Resuming the tab then lists recent plays, favourites and downloads, and each entry opens its
 * screen. No-image mode replaces covers with names. One SpaceActivity is kept stopped through a
 * controller while this data is created, so the checks see what a restart and resume reload.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallenex.learne.download.DownloadActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SpaceActivityTest extends AppTestCase {

	/** Each book's name where it is shown instead of a cover, else "cover" once its image is in. */
	private List<String> names(LinearLayout row) {
		// For each entry, waits until the name is shown or the cover is no longer the loading
		// drawable, because covers arrive in the background.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < row.getChildCount(); i++) {
			TextView name = (TextView) row.getChildAt(i).findViewById(R.id.bookName);
			ImageView cover = (ImageView) row.getChildAt(i).findViewById(R.id.cover);
			waitFor(() -> name.getVisibility() == View.VISIBLE
					|| shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.loading);
			names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "cover");
		}
		return names;
	}

	private Intent tap(SpaceActivity space, View view, Class<?> cls) {
		view.performClick();
		// Returns the started intent so the caller can check its extras.
		Intent intent = shadowOf(space).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void showsNewestBooksOnResumeAndOpensThem() {
		launch(MainActivity.class);
		ActivityController<SpaceActivity> controller = controller(SpaceActivity.class, new Intent(app, SpaceActivity.class));
		// Stopped here so that the restart after the data changes makes the tab reload.
		controller.pause().stop();
		for (int id = 1; id <= 5; id++) {
			detail(id).mDetailPage.findViewById(R.id.favour).performClick();
		}
		DetailActivity book51 = detail(51);
		book51.mDetailPage.findViewById(R.id.download).performClick();
		// Waits until the download table holds seven rows marked complete.
		waitFor(() -> DatabaseUtils.longForQuery(app.getDbHelper().getDatabase(),
				"SELECT count(*) FROM download WHERE complited = 1", null) == 7);
		play(detail(28), 0);
		play(book51, 0);
		// Restart, start and resume on the same instance reload all three lists.
		SpaceActivity space = controller.restart().start().resume().get();
		idle();

		String name51 = "旅游英语900句";
		// History lists newest first: book 51 is shown by its name and book 28 by its cover.
		// Favourites show four of the five books, and downloads show book 51.
		assertEquals(Arrays.asList(name51, "cover"), names(space.historyItem.linearLayout));
		assertEquals(Arrays.asList("cover", "cover", "cover", "cover"), names(space.favourItem.linearLayout));
		assertEquals(Arrays.asList(name51), names(space.downloadItem.linearLayout));
		assertEquals(51, tap(space, space.historyItem.linearLayout.getChildAt(0), DetailActivity.class)
				.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));
		assertEquals(1, tap(space, space.favourItem.linearLayout.getChildAt(0), DetailActivity.class)
				.getIntExtra(DetailActivity.EXTRA_BOOKID, 0));
		assertEquals(51, tap(space, space.downloadItem.linearLayout.getChildAt(0), DownloadActivity.class)
				.getIntExtra(DownloadActivity.EXTRA_BOOKID, 0));
		tap(space, space.historyItem.more, HistoryActivity.class);
		tap(space, space.favourItem.more, FavourActivity.class);
		// The downloads "more" link passes no book id, so the extra reads 0.
		assertEquals(0, tap(space, space.downloadItem.more, DownloadActivity.class)
				.getIntExtra(DownloadActivity.EXTRA_BOOKID, 0));

		// No-image mode, set in the settings, shows names instead of covers.
		launch(SetActivity.class).getWindow().getDecorView().findViewWithTag("noImage").performClick();
		// Pausing and resuming applies no-image mode, so book 28 and the favourites now show their
		// names.
		controller.pause().resume();
		assertEquals(Arrays.asList(name51, "新概念英语 第一册"), names(space.historyItem.linearLayout));
		assertEquals(Arrays.asList("英文儿歌精选", "字母歌与数字歌", "英语小故事", "伊索寓言英文版"),
				names(space.favourItem.linearLayout));
	}
}
