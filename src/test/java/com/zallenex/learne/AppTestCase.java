package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenex.learne.api.util.Caller;
import com.zallenex.learne.api.util.Helper;
import com.zallenex.learne.api.util.WSError;
import com.zallenex.learne.media.PlayerService;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as its manifest starts it, against the content server on this machine. Robolectric
 * records started services without running them; like the device, {@link #idle()} hands each one
 * to the app's PlayerService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected LearnApp app;
	private ServiceController<PlayerService> player;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void startServer() {
		ContentServer.start();
	}

	@Before
	public void setUpApp() throws Exception {
		ContentServer.failing = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new device: no downloaded files yet.
		delete(LearnApp.BASE_DIR);
		// A new process starts with an empty request cache.
		Field cache = Caller.class.getDeclaredField("requestCache");
		cache.setAccessible(true);
		cache.set(null, null);
		// The device decodes any lesson file: a minute of audio, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = (LearnApp) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getProverb().getProverbs().isEmpty());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Lets the requests still running finish in this test, so none lands on the next test's looper. */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 5;) {
			idle();
			Thread.sleep(20);
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
		// Windows left open would still be drawn on the next test's looper.
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** Runs the main looper and the services started so far. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (player == null) {
				player = Robolectric.buildService(PlayerService.class, intent).create();
			}
			player.withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A service that stopped itself (stop, or the sleep timer) is destroyed, as the device does.
		if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
			player.destroy();
			player = null;
		}
	}

	/** Lets time pass on the main looper (timers, playback), then runs the services started. */
	protected void idleFor(Duration time) {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		idle();
	}

	/** Idles until the condition holds; background work (HTTP, downloads) runs meanwhile. */
	protected void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return controller(cls, intent).get();
	}

	/** Creates, starts and resumes the activity; it is destroyed after the test, as its window goes with it. */
	protected <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		idle();
		return controller;
	}

	/** Closes the finished activity as the system does: paused, stopped and destroyed. */
	protected void close(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** The server's reply to url, from then on served by the request cache with an entry that doesn't parse put second. */
	protected static void breakSecondEntry(String url) throws WSError {
		Caller.addRequestCache(url, Helper.doGetString(url).replaceFirst("\\},\\{", "},{\"id\":0},{"));
	}

	/** Launches the activity that {@code from} started last, which must be of class cls. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** A finger drags the view up by dy pixels, holds still (no fling) and lets go. */
	protected void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - dy, 0));
		idle();
	}

	/** True once the view shows the image manager's bitmap for url. */
	protected static boolean showsCover(ImageView view, String url) {
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap() == LearnApp.getImageManager().getBitmap(url);
	}

	/** The book's detail screen, once its info has loaded. */
	protected DetailActivity detail(int bookId) {
		DetailActivity detail = launch(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_BOOKID, bookId));
		waitFor(() -> detail.getBook() != null);
		return detail;
	}

	/** Taps the lesson at position in the detail's lessons tab; returns the player once it plays. */
	protected PlayActivity play(DetailActivity detail, int position) {
		detail.showPage(1);
		ListView lessons = (ListView) detail.mLessonPage.getView().findViewById(R.id.list);
		waitFor(() -> detail.mLessonPage.mAdapter.getCount() > position);
		lessons.performItemClick(null, position, 0);
		PlayActivity player = next(detail, PlayActivity.class);
		waitFor(() -> app.getPlayerEngineInterface().isPlaying());
		return player;
	}

	/** The text of the TextView with this id inside view (a list row, say). */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The number an SQL count query gives on the app's database. */
	protected long count(String sql) {
		return DatabaseUtils.longForQuery(app.getDbHelper().getReadableDatabase(), sql, null);
	}

	protected AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return (AlertDialog) dialog;
	}
}
