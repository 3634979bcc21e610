// Stand-in for the ad SDK's banner: a row of two fixed texts, ids 2 (name) and 3 (info), one line high.
package android.akimi;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdViewLayout extends LinearLayout {
	public AdViewLayout(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
