package com.zallenex.learne.media;

/**
 * Player events, called on the main thread.
 */
public interface PlayerEngineListener {

	/**
	 * Called when a prepared track is about to start; false keeps it from starting.
	 */
	boolean onTrackStart();

	void onTrackChanged(PlaylistEntry playlistEntry);

	void onTrackProgress(int seconds);

	void onTrackBuffering(int percent);

	void onTrackStop(PlaylistEntry playlistEntry);

	void onTrackPause(PlaylistEntry playlistEntry);

	void onTrackStreamError();
}
