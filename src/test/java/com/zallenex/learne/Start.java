package com.zallenex.learne;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts the app as a phone does (README: "Start"): the launcher activity from the manifest, then the
 * current tab's activity from the intent its TabHost holds. Saves target/start.png, prints the texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = launch(MainActivity.class, launcher);
		String tag = null;
		Activity tab = null;
		// The space tab switches to the shelf when nothing is recorded yet.
		for (int i = 0; i < 20; i++) {
			if (!main.mTabHost.getCurrentTabTag().equals(tag)) {
				tag = main.mTabHost.getCurrentTabTag();
				ShadowTabHost host = shadowOf(main.mTabHost);
				Intent intent = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
				tab = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			}
			Thread.sleep(100);
			idle();
		}
		View screen = tab.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== tab: " + tag + ", screen saved to target/start.png");
		print(main.getWindow().getDecorView());
		print(screen);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
