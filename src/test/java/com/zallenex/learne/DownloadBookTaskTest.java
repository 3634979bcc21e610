/*
 * Checks downloading from the lesson list, which asks for confirmation first, and from "download
 * all" on the detail page and the favourites list. Tests use ContentServer.stalled to hold a
 * transfer partway, and the download table and the DownloadManager's downloads table to count
 * tasks. Storage state and server failure are switched to show that nothing is queued when either
 * is missing.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andfly.download.DownloadManager;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the lessons tab (LessonPage) and "download all" (DetailPage, FavourActivity). */
public class DownloadBookTaskTest extends AppTestCase {
	private static final String NO_CARD = "没有存储卡，无法下载";

	@Test
	public void lessonDownload() {
		// Book 2's first lesson is 13312 bytes and is saved as 0000_Lesson 1.mp3.
		ListView lessons = lessons(detail(2));
		File file = new File(LearnApp.BASE_DIR, "2/0000_Lesson 1.mp3");
		ContentServer.stalled = true;
		try {
			// The confirmation names the lesson and its formatted size. Confirming shows the toast
			// that points to the downloads page.
			confirmDownload(lessons, 0);
			assertEquals("你确定要下载\"Lesson 1\",一共" + Formatter.formatFileSize(app, 13312),
					shadowOf(dialog()).getMessage());
			assertEquals("正在下载，下载进度在我的空间我的下载中查看", ShadowToast.getTextOfLatestToast());
			// While stalled, the row's mark shows the partial percentage, 61%.
			waitFor(() -> mark(lessons, 0).getText().equals(8192 * 100 / 13312 + "%"));
		} finally {
			ContentServer.stalled = false;
		}
		// Once the stall is lifted, lesson 201 must complete.
		waitFor(() -> count("SELECT count(*) FROM download WHERE lessonId = 201 AND complited = 1") == 1);
		assertEquals("100%", mark(lessons, 0).getText());
		// Index 1 of the compound drawables is the top drawable, switched to the downloaded icon.
		assertEquals(R.drawable.downloaded, shadowOf(mark(lessons, 0).getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(13312, file.length());
		// Completion sends the download-notify broadcast.
		assertEquals("com.zallenex.learne.download.action.NOTIFY_DOWNLOAD",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// The file lost: the lesson can be downloaded again, and is whole again.
		file.delete();
		// With the file gone, the row reads 下载 again.
		assertEquals("下载", mark(lessons, 0).getText());
		confirmDownload(lessons, 0);
		waitFor(() -> file.length() == 13312 && mark(lessons, 0).getText().equals("100%"));
		waitFor(() -> count("SELECT count(*) FROM download WHERE complited = 1") == 1);
		// Downloading again reuses the one table row instead of adding a second.
		assertEquals(1, count("SELECT count(*) FROM download"));
	}

	@Test
	public void downloadAllQueuesEachLessonOnce() {
		// Book 2's five lessons are queued with a single click.
		detail(2).mDetailPage.findViewById(R.id.download).performClick();
		waitFor(() -> "已添加5个下载任务，下载进度在我的空间我的下载中查看".equals(ShadowToast.getTextOfLatestToast()));
		((ToggleButton) detail(28).mDetailPage.findViewById(R.id.favour)).performClick();
		// Book 28 is the only favourite, so row 0 of the favourites list is book 28, adding its 23
		// lessons.
		FavourActivity favour = launch(FavourActivity.class);
		ListView books = (ListView) favour.findViewById(R.id.list);
		books.getAdapter().getView(0, null, books).findViewById(R.id.download).performClick();
		waitFor(() -> "已添加23个下载任务，下载进度在我的空间我的下载中查看".equals(ShadowToast.getTextOfLatestToast()));
		// A second click finds every lesson already queued and adds nothing.
		books.getAdapter().getView(0, null, books).findViewById(R.id.download).performClick();
		waitFor(() -> "全部章节已在下载列表中".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(28, tasks("count(*)"));
		// Matching total and distinct key counts (5 + 23 = 28) show that no lesson was queued
		// twice.
		assertEquals(28, tasks("count(DISTINCT key)"));
		waitFor(() -> count("SELECT count(*) FROM download WHERE complited = 1") == 28);
	}

	@Test
	public void nothingQueuedWithoutCardOrChapterList() {
		DetailActivity detail = detail(2);
		ListView lessons = lessons(detail);
		// With storage unmounted, both the single download and "download all" are refused with the
		// no-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		confirmDownload(lessons, 0);
		assertEquals(NO_CARD, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		detail.mDetailPage.findViewById(R.id.download).performClick();
		waitFor(() -> NO_CARD.equals(ShadowToast.getTextOfLatestToast()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DetailActivity other = detail(3);
		// Book 3's lesson list was never loaded. With the server failing, "download all" cannot
		// fetch it, and no task is added.
		ContentServer.failing = true;
		other.mDetailPage.findViewById(R.id.download).performClick();
		waitFor(() -> "获取章节列表失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, tasks("count(*)"));
	}

	private ListView lessons(DetailActivity detail) {
		// Page 1 is the lesson tab. The wait ensures at least one lesson row exists before it is
		// used.
		detail.showPage(1);
		ListView lessons = (ListView) detail.mLessonPage.getView().findViewById(R.id.list);
		waitFor(() -> lessons.getAdapter().getCount() > 0);
		return lessons;
	}

	/** The row's download view, as the list draws it now. */
	private static TextView mark(ListView lessons, int position) {
		return (TextView) lessons.getAdapter().getView(position, null, lessons).findViewById(R.id.download);
	}

	private void confirmDownload(ListView lessons, int position) {
		// idle lets the confirmation dialog show. The second idle lets the confirmed download get
		// queued.
		mark(lessons, position).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}


	private long tasks(String column) {
		// Runs a one-row aggregate over the DownloadManager's downloads table and returns its
		// single value, closing the cursor.
		Cursor c = DownloadManager.getInstance(app).query("downloads", new String[] { column },
				null, null, null, null, null, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}
}
