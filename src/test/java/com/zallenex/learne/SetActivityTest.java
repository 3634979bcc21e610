/*
 * Checks the settings screen. The three switch rows and the sleep spinner are stored through
 * ConfigHelper and shown again by a fresh SetActivity. The other rows answer with a toast or open
 * the about screen.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppTestCase {
	/**
	 * Tags of the checkbox rows; row() finds them by tag in the window's decor view.
	 */
	private static final String[] SWITCHES = { "autoSleep", "autoRead", "noImage" };

	private static View row(SetActivity set, String tag) {
		return set.getWindow().getDecorView().findViewWithTag(tag);
	}

	@Test
	public void switchesAndSleepTimeAreStoredAndShownAgain() {
		SetActivity set = launch(SetActivity.class);
		Spinner spinner = (Spinner) set.findViewById(R.id.spinner1);
		// The sleep choice defaults to position 5, and every switch starts unchecked.
		assertEquals(5, spinner.getSelectedItemPosition());
		for (String tag : SWITCHES) {
			assertFalse(((CheckBox) row(set, tag)).isChecked());
			row(set, tag).performClick();
		}
		spinner.setSelection(2);
		// idle() lets the spinner's selection listener run, so index 2 is stored before config is
		// read.
		idle();
		ConfigHelper config = app.getConfigHelper();
		assertTrue(config.isAutoSleep() && config.isAutoReadNext() && config.isNoImage());
		assertEquals(2, config.getAutoSleepIndex());

		// A new activity reads the settings back and must show all three switches checked and the
		// spinner at 2.
		SetActivity again = launch(SetActivity.class);
		for (String tag : SWITCHES) {
			assertTrue(((CheckBox) row(again, tag)).isChecked());
		}
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition());
	}

	@Test
	public void rowsAnswer() {
		SetActivity set = launch(SetActivity.class);
		assertNotNull(row(set, SetActivity.APP_OFFER));
		row(set, SetActivity.UPDATE).performClick();
		assertEquals("没有新版本", ShadowToast.getTextOfLatestToast());
		// The reset makes the count below cover only the toast from feedback.
		ShadowToast.reset();
		row(set, SetActivity.FEEDBACK).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		row(set, SetActivity.QQ).performClick();
		AboutActivity about = next(set, AboutActivity.class);
		// The about screen's content is a single text view holding the about string.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.about), text.getText().toString());
	}
}
