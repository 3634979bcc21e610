// Stand-in for the ad SDK's banner: a row of two fixed texts, ids 2 (name) and 3 (info).
package android.akimi;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdViewLayout extends LinearLayout {
	public AdViewLayout(Context context) {
		super(context);
		addText(context, 2, "广告");
		addText(context, 3, "天天听英语");
	}

	private void addText(Context context, int id, String text) {
		TextView textView = new TextView(context);
		textView.setId(id);
		textView.setText(text);
		addView(textView);
	}

	public void setDelayTime(int seconds) {
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}
}
