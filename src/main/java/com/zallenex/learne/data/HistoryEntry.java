/*
 * HistoryEntry is a playlist entry that also records when it was saved to history, in epoch
 * milliseconds taken from the date column.
 */
package com.zallenex.learne.data;

import com.zallenex.learne.media.PlaylistEntry;

public class HistoryEntry extends PlaylistEntry {

	private static final long serialVersionUID = -1705320850354367165L;

	protected long date;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
