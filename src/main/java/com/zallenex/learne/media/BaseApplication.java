/*
 * Keeps a process-wide Application instance and the playback state shared between UI code and
 * PlayerService: the current playlist, the engine listener, and the service's engine once it is
 * set. getPlayerEngineInterface hands out one lazily created IntentPlayerEngine. It forwards calls
 * to the service engine when one is set, and otherwise starts PlayerService with an action string
 * for next, play and prev. The playlist is stored here first, so an engine set later with no
 * playlist receives it before next, play or prev. Subclasses supply the database helper.
 */
package com.zallenex.learne.media;

import android.app.Application;
import android.content.Intent;

import com.zallenex.learne.LogUtil;

public abstract class BaseApplication extends Application {

	/**
	 * Set in onCreate, so it is null before the application is created.
	 */
	private static BaseApplication instance;
	
	public static BaseApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
	}
	
	private Playlist mPlaylist;
    private PlayerEngineListener mPlayerEngineListener;
    private PlayerEngine mIntentPlayerEngine;

    public abstract IDbHelper getIDbHelper();

    public PlayerEngineListener fetchPlayerEngineListener() {
        return mPlayerEngineListener;
    }

    public Playlist fetchPlaylist() {
        return mPlaylist;
    }

    /**
     * Set through setConcretePlayerEngine and null until then; most forwarding calls check it.
     */
    private PlayerEngine mServicePlayerEngine;

    public void setConcretePlayerEngine(PlayerEngine aPlayerEngine) {
        mServicePlayerEngine = aPlayerEngine;
    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public PlayerEngine getPlayerEngineInterface() {
        if (mIntentPlayerEngine == null) {
            mIntentPlayerEngine = new IntentPlayerEngine();
        }
        return mIntentPlayerEngine;
    }

    /**
     * Forwards calls to the service's engine when it is bound, otherwise
     * starts the player service with the matching action.
     */
    private class IntentPlayerEngine implements PlayerEngine {

        private void startAction(String anAction) {
            Intent intent = new Intent(BaseApplication.this, PlayerService.class);
            intent.setAction(anAction);
            BaseApplication.this.startService(intent);
        }

        /**
         * Covers a playlist opened before the engine was set: if the engine has no playlist but
         * one is stored here, it is handed over.
         */
        private void playlistCheck() {
            if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null
                    && mPlaylist != null) {
                mServicePlayerEngine.openPlaylist(mPlaylist);
            }
        }

        public Playlist getPlaylist() {
            return mPlaylist;
        }

        public boolean isPlaying() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPlaying();
        }

        public boolean isPreparing() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPreparing();
        }

        public void next() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.next();
            } else {
                startAction("next");
            }
        }

        public void openPlaylist(Playlist aPlaylist) {
            // Stored even without an engine, so playlistCheck can pass it on later.
            mPlaylist = aPlaylist;
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.openPlaylist(aPlaylist);
            }
        }

        /**
         * pause, skipTo, forward, rewind and seekTo do nothing without an engine; they do not
         * start the service.
         */
        public void pause() {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.pause();
            }
        }

        public void play() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.play();
                // After playing, the service is also started with the autoSleepChange action.
                Intent intent = new Intent(getApplicationContext(),PlayerService.class);
                intent.setAction("autoSleepChange");
                getApplicationContext().startService(intent);
            } else {
                startAction("play");
            }
        }

        public void prev() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.prev();
            } else {
                startAction("prev");
            }
        }

        public void setListener(PlayerEngineListener aListener) {
            // Without an engine the listener is only stored; with one, the service is sent
            // bind_listener, and the listener stays readable through fetchPlayerEngineListener.
            mPlayerEngineListener = aListener;
            if (mServicePlayerEngine != null) {
            	LogUtil.w("setListener:" + (mServicePlayerEngine != null) + " " + (mPlayerEngineListener != null));
                startAction("bind_listener");
            }
        }

        public void skipTo(int anIndex) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.skipTo(anIndex);
            }
        }

        public void stop() {
            // Stop is sent to the service as an action rather than called on the engine, and only
            // when an engine is set.
            if (mServicePlayerEngine != null) {
            	LogUtil.i("ACTION_STOP");
            	startAction("stop");
            }
        }

        public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
            // Requires a playlist set through openPlaylist.
            mPlaylist.setPlaylistPlaybackMode(aMode);
        }

        public Playlist.PlaylistPlaybackMode getPlaybackMode() {
            return mPlaylist.getPlaylistPlaybackMode();
        }

        public void forward(int aSeconds) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.forward(aSeconds);
            }
        }

        public void rewind(int aSeconds) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.rewind(aSeconds);
            }
        }

        public void seekTo(int aSeconds) {
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.seekTo(aSeconds);
            }
        }

        public PlayerEngineImpl.InternalMediaPlayer getMediaPlayer() {
            // Null while no engine is set.
            return mServicePlayerEngine != null ? mServicePlayerEngine.getMediaPlayer() : null;
        }

    }
}
