/*
 * A screen that only inflates about_layout; the static launch builds an explicit intent for it, so
 * any caller holding a Context can open it.
 */
package com.zallenex.learne;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the about text (string "about") on about_layout.
 */
public class AboutActivity extends UMengActivity {

	public static void launch(Context context) {
		context.startActivity(new Intent(context, AboutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
	}
}
