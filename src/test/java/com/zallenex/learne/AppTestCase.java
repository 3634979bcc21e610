package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zallenex.learne.api.util.Caller;
import com.zallenex.learne.media.PlayerService;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	@BeforeClass
	public static void startServer() {
		ContentServer.start();
	}

	@Before
	public void setUpApp() throws Exception {
		ContentServer.failing = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process starts with an empty request cache.
		Field cache = Caller.class.getDeclaredField("requestCache");
		cache.setAccessible(true);
		cache.set(null, null);
		// The device decodes any lesson file: a minute of audio, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = (LearnApp) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getProverb().getProverbs().isEmpty());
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
			if (shadowOf(player.get()).isStoppedBySelf()) {
				player.destroy();
				player = null;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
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
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Launches the activity that {@code from} started last, which must be of class cls. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	protected AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return (AlertDialog) dialog;
	}
}
