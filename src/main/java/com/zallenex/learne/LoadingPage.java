/*
 * Drives a loading view that has a progress section and an error section, switching between a
 * spinner, a plain message and a retry screen. It serves as a list's empty view through
 * IEmptyView, and subclasses supply the reload action.
 */
package com.zallenex.learne;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public abstract class LoadingPage implements IEmptyView {

	private View loadingPage;
	public View loading_progress;
	public View load_error;
	public TextView mMsgTextView;

	public abstract void onRefresh();

	public abstract void onOpenSetActivity();

	public LoadingPage(View view) {
		loadingPage = view;
		loadingPage.setVisibility(View.GONE);
		loading_progress = loadingPage.findViewById(R.id.loading_progress);
		load_error = loadingPage.findViewById(R.id.load_error);
		// The whole view and its error section start hidden until a show method changes them.
		load_error.setVisibility(View.GONE);
		mMsgTextView = (TextView) loading_progress.findViewById(R.id.msg);
		load_error.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
				// The screen is started from the application context, which needs a new task; any
				// failure, such as the settings screen not existing, is only logged.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					LearnApp.getLearnApp().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		load_error.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner is shown before onRefresh so it stays up while the reload runs.
				showLoading();
				onRefresh();
			}
		});
	}

	@Override
	public void showLoading() {
		loading_progress.setVisibility(View.VISIBLE);
		loading_progress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		mMsgTextView.setText("正在努力为您加载，请稍候！");
		load_error.setVisibility(View.GONE);

	}

	@Override
	public void showLoadFail() {
		loading_progress.setVisibility(View.GONE);
		load_error.setVisibility(View.VISIBLE);
	}

	@Override
	public void showText(String s) {
		loading_progress.setVisibility(View.VISIBLE);
		// Uses the same panel as showLoading but hides the spinner, for a plain message.
		loading_progress.findViewById(R.id.progressBar).setVisibility(View.GONE);
		mMsgTextView.setText(s);
		load_error.setVisibility(View.GONE);
	}

	@Override
	public View getEmptyView() {
		return loadingPage;
	}
}
