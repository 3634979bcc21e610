/*
 * Places an ad view inside a container of an activity. The static initAd overloads build a helper
 * bound to that container, and the constructor sets AppConnect's ad-free points to FREE. Only when
 * AppConnect reports that ads should show is an AdViewLayout created, its two text views
 * recolored, and the layout added to the container. The container is looked up in the constructor,
 * so the activity's content view must already be set.
 */
package com.zallenex.learne.ad;

import android.akimi.AdViewLayout;
import android.akimi.AppConnect;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallenex.learne.R;

public class AdViewHelper {
	private ViewGroup baseLayout;
	private int layoutId;
	public static int FREE = 1;
	private Activity mActivity;

	public AdViewHelper(Activity activity, int layoutId) {
		this.layoutId = layoutId;
		mActivity = activity;
		baseLayout = (ViewGroup) activity.findViewById(this.layoutId);
		AppConnect.getInstance(activity).setAdFreePoints(FREE);
	}

	public static boolean isShowAd(Context context) {
		return AppConnect.getInstance(context).isShowAd();
	}

	public static boolean haveAdFreeButton() {
		return true;
	}

	private void initAd() {
		AdViewLayout adViewLayout = new AdViewLayout(mActivity);
		TextView adNameTextView = (TextView) adViewLayout
				.findViewById(2);
		adNameTextView.setTextColor(Color.WHITE);

		TextView adInfoTextView = (TextView) adViewLayout
				.findViewById(3);
		adInfoTextView.setTextColor(0xff66ccfd);

		adViewLayout.setDelayTime(10);
		adViewLayout.setBgColor(Color.BLACK);

		baseLayout.addView(adViewLayout);
	}

	/**
	 * Uses R.id.adLayout as the container; the ad view is added when ads are shown.
	 */
	public static AdViewHelper initAd(Activity activity) {
		return initAd(activity, R.id.adLayout);
	}

	/**
	 * The helper is returned even when ads are off, with its container found but left empty.
	 */
	public static AdViewHelper initAd(Activity activity, int layoutId) {
		AdViewHelper adViewr = new AdViewHelper(activity, layoutId);
		if (isShowAd(activity)) {
			adViewr.initAd();
		}
		return adViewr;
	}
}
