/*
 * Base for view-backed screens: it holds the activity and root view and finds child views within
 * that root. It also gives empty lifecycle hooks that subclasses such as LessonPage override to
 * register and drop listeners.
 */
package com.zallenex.learne;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public class Page {
	protected Activity mActivity;
	protected View mBaseView;

	public Page(Activity activity, View baseView) {
		mActivity = activity;
		mBaseView = baseView;
	}

	public View getView() {
		return mBaseView;
	}

	public final View findViewById(int id) {
		return mBaseView.findViewById(id);
	}

	public final View findViewWithTag(Object tag) {
		return mBaseView.findViewWithTag(tag);
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onDestroy() {
	}

	protected void showToast(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
	}
}
