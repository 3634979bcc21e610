/*
 * Drives the player screen against the app's shared player engine, which is fetched before each
 * test. It checks the play and pause labels, prev and next enabling at the ends of book 8's three
 * lessons, stop, the blinking message while paused, stream errors, seeking, the repeat modes, and
 * the text and lyric views. Every tap goes through tap(), which idles the main looper so the
 * engine and views settle before anything is checked.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zallenex.learne.media.PlayerEngine;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayActivityTest extends AppTestCase {
	/**
	 * The same engine object that the activity controls; the tests read its media player directly.
	 */
	private PlayerEngine engine;

	@Before
	public void setUpEngine() {
		engine = app.getPlayerEngineInterface();
	}

	private void tap(View view) {
		view.performClick();
		idle();
	}

	private String playing(PlayActivity player) {
		// Waits one second so the title has been refreshed after a track change before it is read.
		idleFor(Duration.ofSeconds(1));
		return player.playingBook.getText().toString();
	}

	@Test
	public void playPauseNextPreviousAndStop() {
		PlayActivity player = play(detail(8), 0);
		assertEquals("暂停", player.playButtonView.getText().toString());
		// On the first lesson, prev is disabled, and its current drawable state shows the disabled
		// image.
		assertFalse(player.prev.isEnabled());
		assertEquals(R.drawable.prev_d, shadowOf(player.prev.getDrawable().getCurrent()).getCreatedFromResId());
		tap(player.play);
		assertFalse(engine.isPlaying());
		assertEquals("收听", player.playButtonView.getText().toString());
		tap(player.play);
		assertTrue(engine.isPlaying());
		assertEquals("暂停", player.playButtonView.getText().toString());
		// Two taps on next go from Lesson 1 to Lesson 3, the last lesson, which disables next.
		tap(player.next);
		tap(player.next);
		assertEquals("正在播放:大学英语四级听力 第4套_Lesson 3", playing(player));
		assertFalse(player.next.isEnabled());
		assertTrue(player.prev.isEnabled());
		tap(player.prev);
		assertEquals("正在播放:大学英语四级听力 第4套_Lesson 2", playing(player));
		assertTrue(player.next.isEnabled());
		tap(player.stop);
		assertTrue(player.isFinishing());
		assertNull(engine.getMediaPlayer());
	}

	@Test
	public void closingThePausedPlayerEndsTheBlinking() {
		PlayActivity player = play(detail(8), 0);
		tap(player.play);
		// Pausing queues message 1 for the blinking. The test checks that closing the screen
		// leaves no such message queued.
		assertTrue(player.mHandler.hasMessages(1));
		tap(player.stop);
		close(player);
		assertFalse(player.mHandler.hasMessages(1));
	}

	@Test
	public void streamErrorShowsAToastAndPlayLoadsTheLessonAgain() {
		PlayActivity player = play(detail(8), 0);
		// Simulates a playback error: a toast appears and the engine drops its media player.
		shadowOf(engine.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("播放错误", ShadowToast.getTextOfLatestToast());
		assertNull(engine.getMediaPlayer());
		// Play after an error loads the lesson again instead of resuming, because no player is
		// left to resume.
		tap(player.play);
		assertTrue(engine.isPlaying());
	}

	@Test
	public void draggingTheSeekBarMovesThePosition() {
		PlayActivity player = play(detail(8), 0);
		SeekBar bar = player.processBar;
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f, x = bar.getWidth() / 2f;
		// The touch goes down at the left padding, where progress is zero, moves to the middle and
		// lifts. Progress is counted in seconds, so the middle maps to about 30, which means a
		// lesson of about 60 s.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(engine.isPlaying());
		int seconds = bar.getProgress();
		// The delta of 2 allows for rounding of the touch position into whole seconds.
		assertEquals(30, seconds, 2);
		// The engine must seek to the same whole second that the bar shows.
		assertEquals(seconds, engine.getMediaPlayer().getCurrentPosition() / 1000);
		idleFor(Duration.ofSeconds(1));
		// One second later, the position label shows one more second, in timeFormat's mm:ss.
		assertEquals(PlayActivity.timeFormat(seconds + 1), player.position.getText().toString());
	}

	@Test
	public void repeatOneRepeatsTheLessonAndNormalStopsAfterTheLast() {
		PlayActivity player = play(detail(8), 1);
		// Repeat-one: after 61 s, past the lesson's end, the same lesson restarts and its position
		// is under 2 s.
		tap(player.findViewById(R.id.repeat));
		idleFor(Duration.ofSeconds(61));
		assertTrue(engine.isPlaying());
		assertEquals("正在播放:大学英语四级听力 第4套_Lesson 2", player.playingBook.getText().toString());
		assertTrue(engine.getMediaPlayer().getCurrentPosition() < 2000);
		// Normal mode moves on to the next lesson at the end. After the last lesson, Lesson 3,
		// playback stops, the media player is released and play is disabled.
		tap(player.findViewById(R.id.normal));
		idleFor(Duration.ofSeconds(60));
		assertEquals("正在播放:大学英语四级听力 第4套_Lesson 3", player.playingBook.getText().toString());
		idleFor(Duration.ofSeconds(60));
		assertNull(engine.getMediaPlayer());
		assertFalse(player.play.isEnabled());
	}

	@Test
	public void textModeShowsTheLessonTextInItsCharset() {
		// Book 2 at index 3 has no text, so the switcher shows the no-text view.
		PlayActivity player = play(detail(2), 3);
		assertEquals("暂无相关资源", player.mLyric.getText().toString());
		assertEquals(R.id.notxt, player.mLyricSwitcher.getCurrentView().getId());
		// The earlier lessons have text files. waitFor covers the background fetch, and the
		// contained text shows that Chinese and English both decode in the file's charset.
		tap(player.prev);
		waitFor(() -> player.mLyric.getText().toString().contains("第一课 问候\nHello!"));
		assertEquals(R.id.lyric, player.mLyricSwitcher.getCurrentView().getId());
		tap(player.prev);
		waitFor(() -> player.mLyric.getText().toString().contains("第二课 天气"));
	}

	@Test
	public void lyricsFollowThePlaybackAndBackLeavesFullScreen() {
		PlayActivity player = play(detail(2), 0);
		// The lrc radio selects lyric mode, and fileDownloadTask fetches the lyric file.
		tap(player.findViewById(R.id.lrc));
		waitFor(() -> player.fileDownloadTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(R.id.lyricView, player.mLyricSwitcher.getCurrentView().getId());
		// Lines at 0, 2.5, 5, 8.2, 11.4 and 15 s.
		idleFor(Duration.ofSeconds(13));
		// At 13 s the lines at 0, 2.5, 5, 8.2 and 11.4 s have passed, so the index is 4. Four more
		// seconds (17 s) pass the 15 s line, so the index becomes 5.
		assertEquals(4, player.lyricView.getIndex());
		tap(player.findViewById(R.id.economize));
		assertEquals(View.VISIBLE, player.fullScreenLyricView.getVisibility());
		idleFor(Duration.ofSeconds(4));
		assertEquals(5, player.fullScreenLyricView.getIndex());
		// Back in full screen is consumed: the lyric view leaves full screen, lrc stays checked
		// and the activity keeps running.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(((RadioButton) player.findViewById(R.id.lrc)).isChecked());
		assertEquals(View.GONE, player.fullScreenLyricView.getVisibility());
		assertFalse(player.isFinishing());
	}
}
