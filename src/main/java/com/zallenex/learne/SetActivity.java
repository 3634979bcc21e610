/*
 * Builds the settings screen in code from inflated rows placed in two groups, with dividers
 * between rows. Checkbox rows persist their state in ConfigHelper, using the checkbox's tag as the
 * key. Text rows carry a tag that onClick matches to choose an action. The auto-sleep row also
 * saves the spinner's index, and when a media player exists and a value really changed it starts
 * PlayerService with the "autoSleepChange" action.
 */
package com.zallenex.learne;

import android.akimi.AppConnect;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallenex.learne.ad.AdViewHelper;
import com.zallenex.learne.media.PlayerService;
import com.feedback.UMFeedbackService;

public class SetActivity extends UMengActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	/**
	 * The tags of the clickable text rows; onClick compares the clicked view's tag against these
	 * values.
	 */
	public static final String APP_OFFER= "zalleNex";
	public static final String UPDATE= "update";
	public static final String FEEDBACK= "feedback";
	public static final String QQ= "qq";
	LinearLayout mLinearLayout;
	ConfigHelper mConfigHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);
		// mConfigHelper must be set before setupViews, because every checkbox and the sleep
		// spinner read their initial state from it.
		mConfigHelper = ((LearnApp)LearnApp.getInstance()).getConfigHelper();
		setupViews();
		AdViewHelper.initAd(this);
	}
	
	private void setupViews() {
		mLinearLayout = (LinearLayout) findViewById(R.id.baseLayout);
		// 添加 Cell
		Drawable more = getResources().getDrawable(R.drawable.more);
		ViewGroup viewGroup = createGroup();
		
		// The app-offers row and its divider are added only when AppConnect reports that ads are
		// shown.
		if(AppConnect.getInstance(this).isShowAd()){
			View zalleNex = createText(APP_OFFER,"精品推荐", "最热免费精品应用推荐", null);
			ImageView icon = (ImageView) zalleNex.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.zallenex_head_p);
			viewGroup.addView(zalleNex);
			viewGroup.addView(createDivider());
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View sleepLayout = inflater.inflate(R.layout.autosleep_item, null, false);
		TextView textView1 = (TextView)sleepLayout.findViewById(R.id.textView1);
		textView1.setText("自动睡眠");
		TextView textView2 = (TextView)sleepLayout.findViewById(R.id.textView2);
		textView2.setText("在设定时间类自动停止播放");
		final CheckBox checkBox = (CheckBox)sleepLayout.findViewById(R.id.checkBox1);
		// The tag is the config key that the checked-change listener reads back.
		checkBox.setTag("autoSleep");
		final Spinner spinner = (Spinner)sleepLayout.findViewById(R.id.spinner1);
		spinner.setPrompt("请选择睡眠时间");
		// A stored value wins; isAutoSleep supplies the default when nothing has been stored under
		// "autoSleep".
		checkBox.setChecked(mConfigHelper.getBoolean("autoSleep", mConfigHelper.isAutoSleep()));
		// The duration spinner is usable only while auto sleep is on.
		spinner.setEnabled(checkBox.isChecked());
		checkBox.setOnCheckedChangeListener(this);
		sleepLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping anywhere on the row toggles the box, unless the box is disabled.
				if (checkBox.isEnabled()) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			}
		});
		// A CompoundButton keeps one checked-change listener, so this one replaces the activity
		// listener set just above for this checkbox.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				String tag = (String) buttonView.getTag();
				// changed has to be worked out before the write, because afterwards the stored
				// value always equals isChecked.
				boolean changed = mConfigHelper.getBoolean(tag,false) != isChecked;
				mConfigHelper.putBoolean(tag, isChecked);
				spinner.setEnabled(isChecked);
                // The service is told only when a player exists and the value actually changed, so
                // re-saving the same state starts nothing.
                if(LearnApp.getInstance().getPlayerEngineInterface().getMediaPlayer() != null) {
                    if(changed) {
                        Intent intent = new Intent(getApplicationContext(),PlayerService.class);
                        intent.setAction("autoSleepChange");
                        SetActivity.this.startService(intent);
                    }
                }
			}
		});
		// If the spinner reports this restored selection to its listener, changed is false because
		// the index already equals the stored one.
		spinner.setSelection(mConfigHelper.getAutoSleepIndex());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				boolean changed = mConfigHelper.getAutoSleepIndex() != position;
				mConfigHelper.setAutoSleepIndex(position);
				if(LearnApp.getInstance().getPlayerEngineInterface().getMediaPlayer() != null) {
					if(changed) {
                    	Intent intent = new Intent(getApplicationContext(),PlayerService.class);
                    	intent.setAction("autoSleepChange");
            			SetActivity.this.startService(intent);
                	}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		viewGroup.addView(sleepLayout);
		viewGroup.addView(createDivider());
		// createCheckBox stores this row under the "autoRead" key, defaulting to isAutoReadNext
		// when no value has been saved.
		View autoRead = createCheckBox("autoRead","智能预读下一页","自动预读下一页，减少缓冲等待时间",mConfigHelper.isAutoReadNext());
		viewGroup.addView(autoRead);
		viewGroup.addView(createDivider());
		View noImage = createCheckBox("noImage","无图模式","无封面显示，更省流量加载更快",mConfigHelper.isNoImage());
		
		viewGroup.addView(noImage);
		mLinearLayout.addView(viewGroup);
		
		View padding = new View(this);
		padding.setBackgroundColor(0);
		// A transparent spacer 10 dp tall between the two groups; at a density of 1.5 that is 15
		// px.
		mLinearLayout.addView(padding,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.round(10 * getResources().getDisplayMetrics().density)));
		
		viewGroup = createGroup();
		// 添加 Cell
		View update = createText(UPDATE,"检测更新", "检测是否存在更新版本", null);
		viewGroup.addView(update);
		viewGroup.addView(createDivider());
		
		View feedback = createText(FEEDBACK,"建议反馈", "欢迎您的反馈与宝贵的建议。", more);
		viewGroup.addView(feedback);
		viewGroup.addView(createDivider());
		
		View qq = createText(QQ,"关于", "关于菜鸟学英语", more);
		viewGroup.addView(qq);
		mLinearLayout.addView(viewGroup);
	}
	
	private TextView createLabel(String text) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView view = (TextView)inflater.inflate(R.layout.label_item, null, false);
		view.setText(text);
		return view;
	}
	
	private View createDivider() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.divider_item, null,true);
	}
	/**
	 * The box starts from the value stored under tag, or defvalue if none. Every toggle, whether
	 * of the box or the whole row, is written back through onCheckedChanged.
	 */
	private View createCheckBox(final String tag,String label,String summary,boolean defvalue) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.checkbox_item, null, false);
		TextView textView1 = (TextView)view.findViewById(R.id.textView1);
		textView1.setText(label);
		TextView textView2 = (TextView)view.findViewById(R.id.textView2);
		textView2.setText(summary);
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
		checkBox.setTag(tag);
		checkBox.setChecked(mConfigHelper.getBoolean(tag, defvalue));
		checkBox.setOnCheckedChangeListener(this);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (checkBox.isEnabled()) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			}
		});
		return view;
	}
	private View createText(String tag,String label,String summary,Drawable right) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.text_item, null, false);
		TextView textView1 = (TextView)view.findViewById(R.id.textView1);
		textView1.setText(label);
		TextView textView2 = (TextView)view.findViewById(R.id.textView2);
		textView2.setText(summary);
		ImageView image = (ImageView) view.findViewById(R.id.imageView1);
		// A null drawable hides the right-hand image; otherwise the image view is left as the
		// layout defines it.
		if(right == null){
			image.setVisibility(View.GONE);
		}
		view.setTag(tag);
		// Clicks on every text row go to onClick, which picks the action from the tag set above.
		view.setOnClickListener(this);
		return view;
	}
	private ViewGroup createGroup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (ViewGroup) inflater.inflate(R.layout.group_item, null, false);
	}

	@Override
	public void onClick(View v) {
		String type = (String)v.getTag();
		if(FEEDBACK.equals(type)) {
			//点击意见反馈按钮，打开反馈Activity
			UMFeedbackService.openUmengFeedbackSDK(this);
		} else if(UPDATE.equals(type)) {
			showToast("正在检查新版本...");
			AppConnect.getInstance(this).update(this, new AppConnect.IUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus) {
					// 0: 有新版本, 1: 没有新版本, 2: 网络失败, 3: 检测失败
					switch (updateStatus) {
					case 0:
						AppConnect.getInstance(SetActivity.this).showUpdateDialog(SetActivity.this);
						break;
					case 1:
						showToast("没有新版本");
						break;
					case 2:
						showToast("连接网络失败,请重试");
						break;
					case 3:
						showToast("检测更新失败");
						break;
					// Any status outside 0 to 3 is ignored without a message.
					default:
						break;
					}
				}

			});
		} else if(QQ.equals(type)) {
			AboutActivity.launch(this);
		} else if(APP_OFFER.equals(type)){
			AppConnect.getInstance(this).showAppOffers(this);
		}
	}
	/**
	 * Shared by the checkbox rows from createCheckBox; each box's tag is its config key.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = (String) buttonView.getTag();
		mConfigHelper.putBoolean(tag, isChecked);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips super.onKeyDown and reports the key as unhandled, so this activity's default
		// back handling does not run here.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
