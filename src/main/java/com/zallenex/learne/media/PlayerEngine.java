/*
 * Playback control over a Playlist: transport commands, skipping by index, playback mode, seeking
 * by seconds, state queries and the internal media player; BaseApplication implements it by
 * forwarding to a service.
 */
package com.zallenex.learne.media;

public interface PlayerEngine {
	Playlist getPlaylist();

	boolean isPlaying();

	boolean isPreparing();

	void next();

	void openPlaylist(Playlist aPlaylist);

	void pause();

	void play();

	void prev();

	void setListener(PlayerEngineListener aListener);

	void skipTo(int anIndex);

	void stop();

	void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode);

	Playlist.PlaylistPlaybackMode getPlaybackMode();

	void forward(int aSeconds);

	void rewind(int aSeconds);

	void seekTo(int aSeconds);

	PlayerEngineImpl.InternalMediaPlayer getMediaPlayer();
}
