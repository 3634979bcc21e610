package com.zallenex.learne.media;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zallenex.learne.ConfigHelper;
import com.zallenex.learne.LearnApp;
import com.zallenex.learne.R;

/**
 * Owns the player engine and answers the facade's and the settings' actions: play, next, prev,
 * stop, bind_listener and autoSleepChange.
 */
public class PlayerService extends Service {

	private PlayerEngineImpl mEngine;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mSleep = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	/**
	 * The engine takes the application's playlist and listener, which were set before the service
	 * existed.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		BaseApplication app = (BaseApplication) getApplication();
		mEngine = new PlayerEngineImpl();
		mEngine.openPlaylist(app.fetchPlaylist());
		mEngine.setListener(app.fetchPlayerEngineListener());
		app.setConcretePlayerEngine(mEngine);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("play".equals(action)) {
			mEngine.play();
			// As the facade does after a play while bound.
			autoSleep();
		} else if ("next".equals(action)) {
			mEngine.next();
		} else if ("prev".equals(action)) {
			mEngine.prev();
		} else if ("stop".equals(action)) {
			stop();
		} else if ("bind_listener".equals(action)) {
			mEngine.setListener(((BaseApplication) getApplication()).fetchPlayerEngineListener());
		} else if ("autoSleepChange".equals(action)) {
			autoSleep();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mSleep);
		mEngine.stop();
		((BaseApplication) getApplication()).setConcretePlayerEngine(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stop() {
		mEngine.stop();
		stopSelf();
	}

	/**
	 * With auto sleep on, playback stops after the chosen entry's minutes from now, replacing an
	 * earlier timer; off, the timer is dropped.
	 */
	private void autoSleep() {
		mHandler.removeCallbacks(mSleep);
		ConfigHelper config = ((LearnApp) getApplication()).getConfigHelper();
		if (config.isAutoSleep()) {
			String minutes = getResources().getStringArray(R.array.autosleep_entries)[config.getAutoSleepIndex()];
			mHandler.postDelayed(mSleep, Integer.parseInt(minutes) * 60000L);
		}
	}
}
