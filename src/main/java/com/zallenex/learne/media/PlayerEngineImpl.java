package com.zallenex.learne.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the selected entry of a playlist with a MediaPlayer, reporting to one listener and
 * saving the position to the history.
 */
public class PlayerEngineImpl implements PlayerEngine, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener {

	/**
	 * A MediaPlayer that knows the entry it plays.
	 */
	public static class InternalMediaPlayer extends MediaPlayer {
		public PlaylistEntry playlistEntry;
		boolean preparing;
	}

	private Playlist mPlaylist;
	private PlayerEngineListener mListener;
	private InternalMediaPlayer mPlayer;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// Reports the position every second while playing; the history is saved every 5 seconds.
	private Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			PlaylistEntry entry = mPlayer.playlistEntry;
			entry.position = mPlayer.getCurrentPosition();
			if (mListener != null) {
				mListener.onTrackProgress(entry.position / 1000);
			}
			if (entry.position / 1000 % 5 == 0) {
				addHistory(entry.position);
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	public Playlist getPlaylist() {
		return mPlaylist;
	}

	public void openPlaylist(Playlist aPlaylist) {
		mPlaylist = aPlaylist;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public boolean isPreparing() {
		return mPlayer != null && mPlayer.preparing;
	}

	/**
	 * Resumes the selected entry when it is loaded and paused; otherwise loads it, from the local
	 * file when there is one.
	 */
	public void play() {
		PlaylistEntry entry = mPlaylist.getSelectedTrack();
		if (mPlayer != null && mPlayer.playlistEntry == entry) {
			if (!mPlayer.preparing && !mPlayer.isPlaying()) {
				start();
			}
			return;
		}
		release();
		mPlayer = new InternalMediaPlayer();
		mPlayer.playlistEntry = entry;
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnErrorListener(this);
		String path = entry.getTrack().getLocalPath();
		try {
			mPlayer.setDataSource(path != null ? path : entry.getTrack().getRealUrl());
		} catch (IOException e) {
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		mPlayer.preparing = true;
		mPlayer.prepareAsync();
		if (mListener != null) {
			mListener.onTrackChanged(entry);
		}
	}

	public void next() {
		mPlaylist.next();
		play();
	}

	public void prev() {
		mPlaylist.prev();
		play();
	}

	public void skipTo(int anIndex) {
		mPlaylist.select(anIndex);
		play();
	}

	public void pause() {
		if (isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(mProgress);
			addHistory(mPlayer.getCurrentPosition());
			if (mListener != null) {
				mListener.onTrackPause(mPlayer.playlistEntry);
			}
		}
	}

	public void stop() {
		if (mPlayer != null) {
			PlaylistEntry entry = mPlayer.playlistEntry;
			addHistory(mPlayer.getCurrentPosition());
			release();
			if (mListener != null) {
				mListener.onTrackStop(entry);
			}
		}
	}

	public void setListener(PlayerEngineListener aListener) {
		mListener = aListener;
	}

	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}

	public Playlist.PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}

	public void forward(int aSeconds) {
		seekTo(mPlayer.getCurrentPosition() / 1000 + aSeconds);
	}

	public void rewind(int aSeconds) {
		seekTo(mPlayer.getCurrentPosition() / 1000 - aSeconds);
	}

	public void seekTo(int aSeconds) {
		if (mPlayer != null) {
			mPlayer.seekTo(aSeconds * 1000);
		}
	}

	public InternalMediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	/**
	 * Takes the duration, moves to the entry's saved position and starts.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		PlaylistEntry entry = mPlayer.playlistEntry;
		mPlayer.preparing = false;
		entry.getTrack().setDuration(mPlayer.getDuration());
		if (entry.historyPosition > 0) {
			mPlayer.seekTo(entry.historyPosition);
		}
		addHistory(entry.historyPosition);
		start();
	}

	/**
	 * RepeatOne plays the entry again; NORMAL goes on to the next one and stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mProgress);
		if (mPlaylist.getPlaylistPlaybackMode() == Playlist.PlaylistPlaybackMode.RepeatOne) {
			mPlayer.seekTo(0);
			start();
		} else if (mPlaylist.isLastTrackOnList()) {
			stop();
		} else {
			next();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mListener != null) {
			mListener.onTrackBuffering(percent);
		}
	}

	/**
	 * The player is dropped, so the next play loads the entry again.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		if (mListener != null) {
			mListener.onTrackStreamError();
		}
		return true;
	}

	private void start() {
		if (mListener != null && !mListener.onTrackStart()) {
			return;
		}
		mPlayer.start();
		mHandler.post(mProgress);
	}

	private void release() {
		if (mPlayer != null) {
			mHandler.removeCallbacks(mProgress);
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void addHistory(int position) {
		BaseApplication.getInstance().getIDbHelper().addHistory(mPlayer.playlistEntry, position);
	}
}
