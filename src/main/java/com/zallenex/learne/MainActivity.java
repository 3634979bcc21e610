/*
 * Hosts the app's three tabs (space, bookshelf, more) in a TabHost driven by a RadioGroup tab bar.
 * On start it also hooks in usage statistics, an update check and an offers button. Radio button
 * ids are mapped to tab indexes by subtracting R.id.radio0, so the radio ids must be consecutive
 * and in tab order. A static reference to the running instance lets showPage switch tabs from
 * other screens. The back key asks before quitting and can leave playback running.
 */
package com.zallenex.learne;

import android.akimi.AppConnect;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.mobclick.android.MobclickAgent;

public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	public static final String EXTRA_ACTION = "action";
	public static final String TAB_BOOKSHELF = "bookshelf";
	public static final String TAB_SPACE = "space";
	public static final String TAB_SET = "set";

	RadioGroup mTabBar;
	TabHost mTabHost;

	/**
	 * Set in onCreate; showPage needs onCreate to have run first.
	 */
	private static MainActivity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainActivity = this;
		MobclickAgent.setDefaultReportPolicy(this, 0);
		MobclickAgent.onError(this);

		AppConnect.getInstance(this).update(this, new AppConnect.IUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus) {
				switch (updateStatus) {
				case 0: // 有更新
					AppConnect.getInstance(MainActivity.this.getParent()).showUpdateDialog(MainActivity.this);
					break;
				// Status 1 offers the bind dialog, and only when binding is enabled.
				case 1:
					if (AppConnect.getInstance(MainActivity.this).isBindEnable()) {
						AppConnect.getInstance(getApplicationContext()).showBindDialog(MainActivity.this);
					}
					break;
				default:
					break;
				}

			}
		});

		setContentView(R.layout.main);
		setupViews();
		View ZalleNex = findViewById(R.id.btnZalleNex);
		// The offers button works only when ads are allowed; otherwise it is hidden.
		if (AppConnect.getInstance(this).isShowAd())
			ZalleNex.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppConnect.getInstance(MainActivity.this).showAppOffers(MainActivity.this);
				}
			});
		else
			ZalleNex.setVisibility(View.GONE);
		// An intent whose action extra is TAB_SET opens on the more tab, and checking radio2 keeps
		// the tab bar in step with it.
		if (MainActivity.TAB_SET.equals(getIntent().getStringExtra(MainActivity.EXTRA_ACTION))) {
			mTabHost.setCurrentTab(2);
			mTabBar.check(R.id.radio2);

		}
	}

	/**
	 * The switch is posted with a 100 ms delay through the main-thread handler. Checking radio0 +
	 * index fires onCheckedChanged, so index 1 shows the bookshelf tab.
	 */
	public static void showPage(final int index) {
		mainActivity.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mainActivity.mTabBar.check(R.id.radio0 + index);
			}
		}, 100);
	}

	/**
	 * Created along with the activity on the main thread, so posted tasks run on that thread.
	 */
	Handler handler = new Handler();

	private void setupViews() {

		mTabHost = getTabHost();
		mTabBar = (RadioGroup) findViewById(R.id.tabbar);
		mTabBar.setOnCheckedChangeListener(this);

		TabHost.TabSpec tabSpec;

		tabSpec = mTabHost.newTabSpec(TAB_SPACE);
		tabSpec.setContent(new Intent(this, SpaceActivity.class));
		tabSpec.setIndicator("我的空间", getResources().getDrawable(R.drawable.tab_space));
		mTabHost.addTab(tabSpec);

		tabSpec = mTabHost.newTabSpec(TAB_BOOKSHELF);
		tabSpec.setContent(new Intent(this, BookshelfActivity.class));
		tabSpec.setIndicator("书架", getResources().getDrawable(R.drawable.tab_bookshelf));
		mTabHost.addTab(tabSpec);

		tabSpec = mTabHost.newTabSpec(TAB_SET);
		tabSpec.setContent(new Intent(this, SetActivity.class));
		tabSpec.setIndicator("更多", getResources().getDrawable(R.drawable.tab_more));
		mTabHost.addTab(tabSpec);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// For example, radio2 gives index 2, the more tab.
		mTabHost.setCurrentTab(checkedId - R.id.radio0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the call in onResume so the statistics agent can track the session.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed and a confirm dialog replaces the default finish. Confirming stops
		// the player and exits. The background-play choice appears only when a media player
		// exists, and it exits without stopping playback.
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("提示");
			builder.setMessage("确认退出" + getResources().getString(R.string.app_name) + "?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppConnect.getInstance(getApplicationContext()).getScrAdInfos();
					LearnApp.getPlayerEngine().stop();
					MainActivity.this.finish();
				}
			});
			if (LearnApp.getPlayerEngine().getMediaPlayer() != null) {
				builder.setNeutralButton("后台播放", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConnect.getInstance(getApplicationContext()).getScrAdInfos();
						MainActivity.this.finish();
					}
				});
			}
			builder.setNegativeButton("取消", null);
			builder.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
