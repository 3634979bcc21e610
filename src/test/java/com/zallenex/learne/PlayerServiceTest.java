/*
 * Checks that the sleep timer counts from the moment it is switched on, not from the start of
 * playback. After six minutes of play, the timer is enabled with the first spinner choice.
 * Playback must still run after 299 s and be stopped 2 s later, with the player released and play
 * disabled.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.zallenex.learne.media.PlayerEngine;

import java.time.Duration;

import org.junit.Test;

public class PlayerServiceTest extends AppTestCase {

	@Test
	public void autoSleepStopsPlaybackTheChosenMinutesAfterItIsSwitchedOn() {
		PlayerEngine engine = app.getPlayerEngineInterface();
		PlayActivity player = play(detail(28), 0);
		idleFor(Duration.ofMinutes(6));
		assertTrue(engine.isPlaying());

		SetActivity set = launch(SetActivity.class);
		set.getWindow().getDecorView().findViewWithTag("autoSleep").performClick();
		((Spinner) set.findViewById(R.id.spinner1)).setSelection(0);
		idleFor(Duration.ofSeconds(299));
		assertTrue(engine.isPlaying());
		idleFor(Duration.ofSeconds(2));
		assertFalse(engine.isPlaying());
		assertNull(engine.getMediaPlayer());
		assertFalse(player.play.isEnabled());
	}
}
