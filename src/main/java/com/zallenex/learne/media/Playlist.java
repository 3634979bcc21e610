package com.zallenex.learne.media;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The entries in play order and the selected one.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum PlaylistPlaybackMode {
		NORMAL, RepeatOne
	}

	private ArrayList<PlaylistEntry> mEntries = new ArrayList<PlaylistEntry>();
	private int mSelected;
	private PlaylistPlaybackMode mMode = PlaylistPlaybackMode.NORMAL;

	public void addTrack(Track track, Album album) {
		PlaylistEntry entry = new PlaylistEntry();
		entry.setAlbum(album);
		entry.setTrack(track);
		mEntries.add(entry);
	}

	public void addPlaylistEntry(PlaylistEntry entry) {
		mEntries.add(entry);
	}

	/**
	 * The index is not checked, so it may be selected before its entry is added.
	 */
	public void select(int index) {
		mSelected = index;
	}

	/**
	 * Null while the selection is outside the list.
	 */
	public PlaylistEntry getSelectedTrack() {
		return mSelected >= 0 && mSelected < mEntries.size() ? mEntries.get(mSelected) : null;
	}

	public boolean isFirstTrackOnList() {
		return mSelected == 0;
	}

	public boolean isLastTrackOnList() {
		return mSelected == mEntries.size() - 1;
	}

	/** Moves the selection one on, staying at the last entry. */
	public void next() {
		if (!isLastTrackOnList()) {
			mSelected++;
		}
	}

	/** Moves the selection one back, staying at the first entry. */
	public void prev() {
		if (!isFirstTrackOnList()) {
			mSelected--;
		}
	}

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mMode;
	}

	public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
		mMode = mode;
	}
}
