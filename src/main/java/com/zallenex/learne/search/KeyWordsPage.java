/*
 * Shows ten hot search keywords as tappable, randomly colored labels and passes a tapped keyword
 * to SearchActivity.search. The constructor loads keys from the private file keys.json, falling
 * back to a bundled raw list. It then starts a background thread that downloads a fresh JSON array
 * and overwrites keys.json, so a download only takes effect the next time the page is built.
 * showKeyWords restyles the same ten labels without changing their text.
 */
package com.zallenex.learne.search;

import android.akimi.Tools;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallenex.learne.Page;
import com.zallenex.learne.R;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyWordsPage extends Page implements OnClickListener {
	/**
	 * Indexed by r.nextInt(4), so the array must keep four entries.
	 */
	static Integer[] colors = new Integer[] { Color.BLACK, Color.RED, Color.BLUE, Color.MAGENTA };
	/**
	 * Indexed by label position: labels 0-2 get size 20, 3-5 get 18 and 6-9 get 16.
	 */
	static Integer[] sizes = new Integer[] { 20, 20, 20, 18, 18, 18, 16, 16, 16, 16 };

	ArrayList<String> keyList = new ArrayList<String>();

	public KeyWordsPage(Activity activity, View baseView) {
		super(activity, baseView);
		String str = null;
		try {
			str = Tools.toString(activity.openFileInput("keys.json"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A missing, empty or unparseable keys.json, or one with fewer than ten keys, falls back to
		// the bundled raw list.
		if (!parserKeys(str) || keyList.size() < 10) {
			str = Tools.toString(mActivity.getResources().openRawResource(R.raw.defoutkeys));
			parserKeys(str);
		}

		// Seeded with the clock so colors differ on each construction; only the first ten keys in
		// keyList are shown.
		Random r = new Random(System.currentTimeMillis());
		for (int i = 0; i < 10; i++) {
			// Looks up the ids textView0 to textView9 by name, so the layout must define all ten.
			int resId = mActivity.getResources().getIdentifier("textView" + i, "id", mActivity.getPackageName());
			TextView tv = (TextView) findViewById(resId);
			tv.setOnClickListener(this);
			int c = r.nextInt(4);
			tv.setText(keyList.get(i));
			tv.setTextColor(colors[c]);
			tv.setTextSize(sizes[i]);
			tv.setShadowLayer(3, 4, 4, Color.GRAY);
		}

		new Thread() {
			public void run() {
				super.run();
				HttpEntity keys = Tools.connectToURL(mActivity, "http://english.example/json/english/hot_keys.jsp");
				if (keys != null) {
					try {
						String str = EntityUtils.toString(keys);
						if (TextUtils.isEmpty(str)) {
							return;
						}
						JSONArray array = new JSONArray(str);
						int len = array.length();

						// make sure every entry has a name before caching the list
						for (int i = 0; i < len; i++) {
							JSONObject item = array.getJSONObject(i);
							// getString throws JSONException for an entry without name, which
							// jumps past the write and leaves the earlier keys.json in place.
							item.getString("name");
						}
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mActivity.openFileOutput(
								"keys.json", Context.MODE_PRIVATE)));
						writer.write(str);
						writer.flush();
						writer.close();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private boolean parserKeys(String str) {
		// A null str, as left by a missing file, counts as empty and returns false.
		if (!TextUtils.isEmpty(str)) {
			try {
				// Clearing first means a second call, such as the fallback parse, replaces rather
				// than appends to entries a failed parse left behind.
				keyList.clear();
				JSONArray array = new JSONArray(str);
				int len = array.length();

				for (int i = 0; i < len; i++) {
					JSONObject item = array.getJSONObject(i);
					keyList.add(item.getString("name"));
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		TextView tv = (TextView) v;
		((SearchActivity) mActivity).search(tv.getText().toString());
	}

	public void showKeyWords() {
		Random r = new Random(System.currentTimeMillis());
		for (int i = 0; i < 10; i++) {
			int resId = mActivity.getResources().getIdentifier("textView" + i, "id", mActivity.getPackageName());
			TextView tv = (TextView) findViewById(resId);
			int c = r.nextInt(4);
			tv.setTextColor(colors[c]);
			tv.setTextSize(sizes[i]);
			tv.setShadowLayer(3, 5, 5, Color.GRAY);
		}
		// Assumes the base view is a ViewGroup and replays its layout animation over the restyled
		// labels.
		ViewGroup vg = (ViewGroup) mBaseView;
		vg.startLayoutAnimation();
	}
}
