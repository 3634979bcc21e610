/*
 * Checks the main tabbed screen. It covers the storage folders made at start-up, the first tab
 * with its three empty messages, the switch to the shelf tab when nothing is recorded, and opening
 * the settings tab through an intent extra. It also covers the dialog that back brings up, which
 * offers background playback only while audio plays.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

	/**
	 * Starts from the launcher intent that the package manager gives, as a phone start would, and
	 * adds the action extra. A null action leaves the default tab.
	 */
	private MainActivity main(String action) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(MainActivity.class, intent.putExtra(MainActivity.EXTRA_ACTION, action));
	}

	private AlertDialog back(MainActivity main) {
		// onKeyDown must return true, meaning back was consumed and the activity did not close at
		// once. The confirmation dialog it shows is returned.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		return dialog();
	}

	@Test
	public void startsWithThreeTabsAndEmptySpaceSwitchesToShelf() {
		File storage = Environment.getExternalStorageDirectory();
		MainActivity main = main(null);
		assertTrue(app.imageCacheDir.isDirectory());
		// The lyrics folder lies under external storage, at learnE/lyric.
		assertEquals(new File(storage, "learnE/lyric"), app.getLyricDir());
		assertEquals("space", main.mTabHost.getCurrentTabTag());
		// The tab's content is an intent, and launching it gives the space activity that the tab
		// would host.
		Intent tab = shadowOf(shadowOf(main.mTabHost).getCurrentTabSpec()).getContentAsIntent();
		SpaceActivity space = launch(SpaceActivity.class, tab);
		assertEquals("最近没有学习记录，快到书架看看吧!", ((TextView) space.historyItem.linearLayout.getChildAt(0)).getText());
		assertEquals("你还没有收藏，快到书架寻找你喜欢的书籍吧!", ((TextView) space.favourItem.linearLayout.getChildAt(0)).getText());
		assertEquals("当前还没有下载，到书架下载你喜欢的书籍吧!", ((TextView) space.downloadItem.linearLayout.getChildAt(0)).getText());
		// With no history, favourites or downloads, the main screen has moved to the shelf tab
		// once 100 ms have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("bookshelf", main.mTabHost.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.radio2)).performClick();
		assertEquals("set", main.mTabHost.getCurrentTabTag());
	}

	@Test
	public void actionSetOpensMoreTab() {
		MainActivity main = main(MainActivity.TAB_SET);
		assertEquals("set", main.mTabHost.getCurrentTabTag());
		assertTrue(((RadioButton) main.findViewById(R.id.radio2)).isChecked());
	}

	@Test
	public void backAsksBeforeClosing() {
		MainActivity main = main(null);
		AlertDialog dialog = back(main);
		// The neutral button stays hidden while nothing is playing.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		// The negative button only dismisses the dialog, so the activity keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		back(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOffersBackgroundPlayWhilePlaying() {
		// Starting playback first is what makes the neutral button appear.
		play(detail(28), 0);
		MainActivity main = main(null);
		Button background = back(main).getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("后台播放", background.getText());
		background.performClick();
		idle();
		// Background play finishes the activity but leaves the audio running.
		assertTrue(main.isFinishing());
		assertTrue(app.getPlayerEngineInterface().isPlaying());
		main = main(null);
		// The positive button on a fresh main screen ends the playback as well, and the engine's
		// media player becomes null.
		back(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(app.getPlayerEngineInterface().getMediaPlayer());
	}
}
