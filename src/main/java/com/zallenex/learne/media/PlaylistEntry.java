package com.zallenex.learne.media;

import java.io.Serializable;

/**
 * A track with its album. Positions are in milliseconds.
 */
public class PlaylistEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private Album album;
	private Track track;
	/** Where playback starts. */
	public int historyPosition;
	/** Kept current by the engine while the entry plays. */
	int position;

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public int getPosition() {
		return position;
	}
}
