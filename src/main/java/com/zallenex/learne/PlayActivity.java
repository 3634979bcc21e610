/*
 * A playback screen that sends user actions to the shared PlayerEngine and shows the engine's
 * callbacks. The activity registers itself as the engine listener in onCreate and onResume and
 * clears it in onPause, so callbacks reach the views only while the screen is in front. A
 * display-mode radio group chooses plain text, scrolling LRC lyrics, or full-screen lyrics for the
 * current lesson. Missing files are fetched by a single FileDownloadTask, and the view refreshes
 * when the download finishes if that lesson is still selected. Progress callbacks in seconds drive
 * the seek bar, the time labels and the lyric highlight, and a pause starts a Handler loop that
 * blinks the position label.
 */
package com.zallenex.learne;

import android.akimi.Tools;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zallenex.learne.ad.AdViewHelper;
import com.zallenex.learne.api.util.Helper;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.media.BaseApplication;
import com.zallenex.learne.media.PlayerEngine;
import com.zallenex.learne.media.PlayerEngineListener;
import com.zallenex.learne.media.Playlist;
import com.zallenex.learne.media.PlaylistEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import ru.org.piaozhiye.lyric.Lyric;
import ru.org.piaozhiye.lyric.LyricView;

public class PlayActivity extends UMengActivity implements PlayerEngineListener {

	public static final String EXTRA_LIST = "playlist";
	public static final String EXTRA_ACTION = "action";
	public static final int ACTION_UNKNOWN = 0;
	public static final int ACTION_PLAY = 1;
	public static final int ACTION_NOTIFY = 2;
	/**
	 * Entry on screen: set by onTrackChanged, cleared by onTrackStop, and filled from the
	 * playlist's selected track by updateViews when null.
	 */
	PlaylistEntry mNowPlaylistEntry = null;
	public SeekBar processBar;
	public TextView position;
	public TextView duration;
	public ImageView next;
	public ImageView prev;
	public ImageView play;
	public ImageView stop;
	public TextView playButtonView;
	public TextView playingBook;
	public TextView mLyric;
	public LyricView lyricView;
	public LyricView fullScreenLyricView;
	public ViewFlipper mLyricSwitcher;
	private SlidingDrawer slidingDrawer;
	HeadLayoutHelper mHeadLayoutHelper;
	private RadioGroup mDisplayModeGroup;
	private RadioGroup mPlayModeGroup;

	private PlayerEngine getPlayerEngine() {
		return BaseApplication.getInstance().getPlayerEngineInterface();
	}
	
	/**
	 * Opens the screen without starting playback, because handleIntent acts only on ACTION_PLAY.
	 */
	public static void launch(Context context){
		Intent intent = new Intent(context, PlayActivity.class);
		intent.putExtra(EXTRA_ACTION, ACTION_UNKNOWN);
		context.startActivity(intent);
	}
	
	/**
	 * The playlist is opened in the engine before the activity starts, so the play() call in
	 * handleIntent has tracks to play.
	 */
	public static void launchPlay(Playlist list,Context context){
		LearnApp.getInstance().getPlayerEngineInterface().openPlaylist(list);
		Intent intent = new Intent(context, PlayActivity.class);
		intent.putExtra(EXTRA_ACTION, ACTION_PLAY);
		context.startActivity(intent);
	}

	/**
	 * Splits seconds into minutes and seconds, for example 125 gives "02:05". Minutes are not
	 * wrapped into hours, so 3725 gives "62:05".
	 */
	public static String timeFormat(int time) {
		int seconds = time % 60;
		int minutes = time / 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_layout);
		mHeadLayoutHelper = new HeadLayoutHelper(findViewById(R.id.headLayout),
				this);
		mDisplayModeGroup = (RadioGroup) findViewById(R.id.displayGroup);
		mPlayModeGroup = (RadioGroup) findViewById(R.id.playGroup);
		mLyricSwitcher = (ViewFlipper) findViewById(R.id.lyricSwitcher);
		mLyric = (TextView) findViewById(R.id.lyric);
		lyricView = (LyricView) findViewById(R.id.lyricView);
		fullScreenLyricView = (LyricView) findViewById(R.id.fullScreen);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.controlBar);
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				((ImageView) slidingDrawer.getHandle()
						.findViewById(R.id.image))
						.setImageResource(R.drawable.handle_up_selector);
			}
		});
		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				((ImageView) slidingDrawer.getHandle()
						.findViewById(R.id.image))
						.setImageResource(R.drawable.handle_down_selector);
			}
		});
		// The drawer starts open; the open listener above switches the handle image to the down
		// arrow.
		slidingDrawer.open();

		position = (TextView) findViewById(R.id.posation);
		duration = (TextView) findViewById(R.id.duration);
		processBar = (SeekBar) findViewById(R.id.process);
		play = (ImageView) findViewById(R.id.play);
		playButtonView = (TextView) findViewById(R.id.playtext);
		stop = (ImageView) findViewById(R.id.stop);
		next = (ImageView) findViewById(R.id.next);
		prev = (ImageView) findViewById(R.id.prev);
		playingBook = (TextView) findViewById(R.id.playingName);
		playingBook.setSelected(true);

		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slidingDrawer.close();
				getPlayerEngine().stop();
				finish();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPlayerEngine().next();
			}
		});
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPlayerEngine().prev();
			}
		});

		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getPlayerEngine().isPlaying()) {
					getPlayerEngine().pause();
				} else {
					getPlayerEngine().play();
				}
			}
		});
		processBar.setOnSeekBarChangeListener(seekBarChangeListener);
		mPlayModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.repeat) {
					LogUtil.i("setMode:" + Playlist.PlaylistPlaybackMode.RepeatOne);
					getPlayerEngine().setPlaybackMode(
							Playlist.PlaylistPlaybackMode.RepeatOne);
				} else if (checkedId == R.id.normal) {
					getPlayerEngine()
							.setPlaybackMode(Playlist.PlaylistPlaybackMode.NORMAL);
					LogUtil.i("setMode:" + Playlist.PlaylistPlaybackMode.NORMAL);
				}
			}
		});

		mDisplayModeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (mNowPlaylistEntry != null)
							updateLyric((Lesson) mNowPlaylistEntry.getTrack());
					}
				});

		// The listener is set before handleIntent, so callbacks caused by its play() call already
		// reach this screen.
		getPlayerEngine().setListener(this);
		handleIntent();
		// Checking the LRC button fires the display-mode listener above, which loads the lyrics
		// for the current entry.
		if (mNowPlaylistEntry != null
				&& !TextUtils.isEmpty(((Lesson)mNowPlaylistEntry.getTrack()).lrcFileUrl)) {
			mDisplayModeGroup.check(R.id.lrc);
		}

		// picks one of five consecutive placeholder images at random
		ImageView mNotxtImage = (ImageView) findViewById(R.id.notxt);
		mNotxtImage.setImageResource(new Random(System.currentTimeMillis()).nextInt(5)+ R.drawable.notxt0);

		AdViewHelper.initAd(this);
	}

	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The bar and seekTo both count seconds, so progress 90 seeks to 90 s. Playback then
			// resumes after the pause made in onStartTrackingTouch.
			getPlayerEngine().seekTo(seekBar.getProgress());
			getPlayerEngine().play();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			getPlayerEngine().pause();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Each view gets its own Lyric instance parsed from the same file, with different colours and
	 * text sizes. A null file is passed while no lyrics are on disk yet.
	 */
	public void initLyricView(String songName, File lyricFile) {
		Lyric mLyric = new Lyric(songName, lyricFile);
		lyricView.setmLyric(mLyric);
		lyricView.setSentencelist(mLyric.list);
		lyricView.setNotCurrentPaintColor(getResources().getColor(
				R.color.NotCurrentPaintColor));
		lyricView.setCurrentPaintColor(getResources().getColor(
				R.color.CurrentPaintColor));
		lyricView.setLrcTextSize(22);
		lyricView.setTexttypeface(Typeface.SERIF);
		lyricView.setBrackgroundcolor(Color.TRANSPARENT);
		lyricView.setTextHeight(40);

		Lyric full_mLyric = new Lyric(songName, lyricFile);
		fullScreenLyricView.setmLyric(full_mLyric);
		fullScreenLyricView.setSentencelist(full_mLyric.list);
		fullScreenLyricView.setNotCurrentPaintColor(getResources().getColor(
				R.color.Full_NotCurrentPaintColor));
		fullScreenLyricView.setCurrentPaintColor(getResources().getColor(
				R.color.Full_CurrentPaintColor));
		fullScreenLyricView.setLrcTextSize(30);
		fullScreenLyricView.setTexttypeface(Typeface.SERIF);
		fullScreenLyricView.setBrackgroundcolor(Color.BLACK);
		fullScreenLyricView.setTextHeight(40);
	}

	private void handleIntent() {
		int action = getIntent().getIntExtra(EXTRA_ACTION, ACTION_UNKNOWN);
		LogUtil.i("PlayerActivity.handleIntent:" + action);
		if (action == ACTION_PLAY) {
			getPlayerEngine().play();
		}
	}

	/**
	 * The listener is registered again because onPause cleared it. Views are then refreshed for
	 * any callbacks missed while the screen was hidden.
	 */
	@Override
	protected void onResume() {
		getPlayerEngine().setListener(this);
		this.updateViews();
		if (mNowPlaylistEntry != null)
			updateLyric((Lesson)mNowPlaylistEntry.getTrack());
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPlayerEngine().setListener(null);
	}

	@Override
	protected void onDestroy() {
		// A download still running would otherwise call updateLyric on a destroyed screen.
		if (fileDownloadTask != null && !fileDownloadTask.isCancelled())
			fileDownloadTask.cancel(true);
		// Ends the paused-state blinking, which would otherwise go on after the screen is gone.
		mHandler.removeMessages(1);
		super.onDestroy();
	}

	/**
	 * The bar's maximum is in seconds, so a track of 185000 ms gives a maximum of 185, which
	 * matches the seconds passed to onTrackProgress.
	 */
	public void updateViews() {
		if (mNowPlaylistEntry == null) {
			Playlist playlist = getPlayerEngine().getPlaylist();
			if (playlist != null)
				mNowPlaylistEntry = playlist.getSelectedTrack();
		}
		if (mNowPlaylistEntry != null) {
			processBar.setMax(mNowPlaylistEntry.getTrack()
					.getDuration() / 1000);
			playingBook.setText("正在播放:"
					+ mNowPlaylistEntry.getAlbum().getName()
					+ "_"
					+ mNowPlaylistEntry.getTrack().getName());
			mHeadLayoutHelper.mHeadTitle.setSelected(true);
			mHeadLayoutHelper.mHeadTitle.setBackgroundColor(Color.TRANSPARENT);
			mHeadLayoutHelper.mHeadTitle.setGravity(Gravity.CENTER_VERTICAL);
			mHeadLayoutHelper
					.setTitle(mNowPlaylistEntry.getAlbum().getName());
			if (getPlayerEngine().isPlaying()) {
				play.setImageResource(R.drawable.pause);
			} else {
				play.setImageResource(R.drawable.play);
			}
		}
	}

	@Override
	public boolean onTrackStart() {
		LogUtil.d("onTrackStart");
		play.setEnabled(true);
		playButtonView.setText("暂停");
		play.setImageResource(R.drawable.pause);
		processBar.setProgress(0);
		processBar.setEnabled(false);
		stopFlash();
		return true;
	}

	@Override
	public void onTrackChanged(PlaylistEntry playlistEntry) {
		LogUtil.d("onTrackChanged");
		mNowPlaylistEntry = playlistEntry;
		position.setText("正在加载");
		updateLyric((Lesson) playlistEntry.getTrack());
		if (getPlayerEngine().getPlaylist().isLastTrackOnList()) {
			next.setEnabled(false);
		} else {
			next.setEnabled(true);
		}
		if (getPlayerEngine().getPlaylist().isFirstTrackOnList()) {
			prev.setEnabled(false);
		} else {
			prev.setEnabled(true);
		}
	}

	@Override
	public void onTrackProgress(int seconds) {
		int tempduration = mNowPlaylistEntry.getTrack().getDuration();
		processBar.setEnabled(true);
		processBar.setMax(tempduration / 1000);
		processBar.setProgress(seconds);
		position.setText(timeFormat(mNowPlaylistEntry.getPosition() / 1000));
		duration.setText(timeFormat(mNowPlaylistEntry.getTrack().getDuration() / 1000));
		updateViews();
		if (lyricView.getVisibility() == View.VISIBLE) {
			lyricView.updateIndex(seconds * 1000);
			lyricView.invalidate();
		}
		if (fullScreenLyricView.getVisibility() == View.VISIBLE) {
			fullScreenLyricView.updateIndex(seconds * 1000);
			fullScreenLyricView.invalidate();
		}
	}

	@Override
	public void onTrackBuffering(int percent) {

	}

	@Override
	public void onTrackStop(PlaylistEntry playlistEntry) {
		LogUtil.d("onTrackStop");
		mNowPlaylistEntry = null;
		play.setEnabled(false);
		processBar.setEnabled(false);
		playingBook.setText("");
		position.setText("");
		duration.setText("");
		processBar.setSecondaryProgress(0);
		processBar.setProgress(0);
		processBar.setMax(0);
	}

	@Override
	public void onTrackPause(PlaylistEntry playlistEntry) {
		LogUtil.d("onTrackPause");
		playButtonView.setText("收听");
		play.setImageResource(R.drawable.play);
		flashView();
	}

	@Override
	public void onTrackStreamError() {
		LogUtil.d("onTrackStreamError");
		Toast.makeText(this, "播放错误", Toast.LENGTH_LONG).show();
	}

	/**
	 * Each message toggles the position label and posts the next one, so the blinking runs until
	 * stopFlash or onDestroy removes message 1.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			flashView();
		}
	};

	// blinks the position text every 500 ms while paused
	private void flashView() {
		if (position.getVisibility() == View.VISIBLE) {
			position.setVisibility(View.INVISIBLE);
		} else {
			position.setVisibility(View.VISIBLE);
		}
		// The check stops a second call, such as a second pause, from starting another loop and
		// doubling the blink rate.
		if (!mHandler.hasMessages(1)) {
			mHandler.sendEmptyMessageDelayed(1, 500);
		}
	}

	private void stopFlash() {
		mHandler.removeMessages(1);
		position.setVisibility(View.VISIBLE);
	}

	/**
	 * At most one download is tracked, and updateLyric cancels it before starting another.
	 */
	FileDownloadTask fileDownloadTask;

	/**
	 * Mode 0 fetches the lesson's text file and any other mode fetches its LRC file. The stored
	 * URL is passed through LearnApp.fromHex, and the file is saved in the lyric directory under
	 * Tools.getMD5Str of that URL.
	 */
	class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

		public Lesson lesson;
		int mode;

		public FileDownloadTask(Lesson lesson, int mode) {
			this.lesson = lesson;
			this.mode = mode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String url;
			if (mode == 0) {
				url = LearnApp.fromHex(lesson.textFileUrl);
			} else {
				url = LearnApp.fromHex(lesson.lrcFileUrl);
			}
			LogUtil.i("downloading:" + url);
			return Tools.downloadFile(getApplicationContext(), url,
					((LearnApp) LearnApp.getInstance()).getLyricDir(),
					Tools.getMD5Str(url));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The lyrics refresh only if the downloaded lesson is still selected, so a download
			// for a track the user moved past does not replace the current one.
			if (!isCancelled()) {
				if (result) {
					Playlist playlist = getPlayerEngine().getPlaylist();
					if (playlist != null) {
						PlaylistEntry playlistEntry = playlist.getSelectedTrack();
						if (playlistEntry != null
								&& playlistEntry.getTrack().getId() == lesson
										.getId()) {
							updateLyric(lesson);
						}
					}
				}
			}
		}
	}

	/**
	 * In text mode, ViewFlipper child 0 shows the text and child 2 shows the empty state. LRC mode
	 * shows child 1, and economize mode also makes the full-screen lyric view visible.
	 */
	public void updateLyric(Lesson lesson) {
		if (R.id.txt == mDisplayModeGroup.getCheckedRadioButtonId()) {
			boolean haveContent = true;
			File mTxtFile = LearnApp.getLearnApp().getTxtFile(lesson);
			if (mTxtFile.exists()) {
				// The charset is read from the file, so text files in different encodings decode
				// correctly; the joined lines are then parsed as HTML.
				String charset = Helper.getCharset(mTxtFile.getPath());
				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(new FileInputStream(mTxtFile),
									charset));

					StringBuilder sb = new StringBuilder();
					String temp;
					while ((temp = br.readLine()) != null) {
						sb.append(temp).append("\n");
					}
					mLyric.setText(Html.fromHtml(sb.toString()));
					br.close();
				} catch (IOException e) {
					mLyric.setText("加载失败!");
					e.printStackTrace();
				}
			} else {
				if (fileDownloadTask != null)
					fileDownloadTask.cancel(true);
				if (!TextUtils.isEmpty(lesson.textFileUrl)) {
					fileDownloadTask = new FileDownloadTask(lesson, 0);
					fileDownloadTask.execute();

					// This placeholder stays until the download's onPostExecute calls updateLyric
					// again and finds the file on disk.
					mLyric.setText("正在获取相关资源...");
				} else {
					mLyric.setText("暂无相关资源");
					haveContent = false;
				}
			}
			if (haveContent) {
				mLyricSwitcher.setDisplayedChild(0);
			} else {
				mLyricSwitcher.setDisplayedChild(2);
			}
		} else if (R.id.lrc == mDisplayModeGroup.getCheckedRadioButtonId()) {
			mLyricSwitcher.setDisplayedChild(1);
			// With no LRC URL the lyric view is built with a null file, and nothing is downloaded.
			if (TextUtils.isEmpty(lesson.lrcFileUrl)) {
				initLyricView(lesson.getName(), null);
			} else {
				File mLrcFile = LearnApp.getLearnApp().getLRCFile(lesson);
				if (mLrcFile.exists()) {
					initLyricView(lesson.getName(), mLrcFile);
				} else {
					if (fileDownloadTask != null)
						fileDownloadTask.cancel(true);
					// The view is cleared right away so the previous lesson's lyrics are not shown
					// while the download runs.
					initLyricView(lesson.getName(), null);
					fileDownloadTask = new FileDownloadTask(lesson, 1);
					fileDownloadTask.execute();
				}
			}
		} else if (R.id.economize == mDisplayModeGroup.getCheckedRadioButtonId()) {
			// The full-screen view stays visible until the back key in onKeyDown hides it.
			fullScreenLyricView.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(lesson.lrcFileUrl)) {
				initLyricView(lesson.getName(), null);
			} else {
				File mLrcFile = LearnApp.getLearnApp().getLRCFile(lesson);
				if (mLrcFile.exists()) {
					initLyricView(lesson.getName(), mLrcFile);
				} else {
					if (fileDownloadTask != null)
						fileDownloadTask.cancel(true);
					initLyricView(lesson.getName(), null);
					fileDownloadTask = new FileDownloadTask(lesson, 1);
					fileDownloadTask.execute();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while full-screen lyrics are shown returns to LRC mode and consumes the key instead
		// of closing the screen.
		if (fullScreenLyricView.getVisibility() != View.GONE
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			mDisplayModeGroup.check(R.id.lrc);
			fullScreenLyricView.setVisibility(View.GONE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press that no child view handled closes the control drawer.
		if (slidingDrawer.isOpened() && event.getAction() == MotionEvent.ACTION_DOWN) {
			slidingDrawer.close();
		}
		return super.onTouchEvent(event);
	}
}
