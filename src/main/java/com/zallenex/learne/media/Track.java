package com.zallenex.learne.media;

import java.io.Serializable;

/**
 * One playable item of an album. numAlbum is the album's id; duration is in milliseconds.
 */
public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String url;
	private int numAlbum;
	private int index;
	private int duration;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getNumAlbum() {
		return numAlbum;
	}

	public void setNumAlbum(int numAlbum) {
		this.numAlbum = numAlbum;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * The address the player streams from.
	 */
	public String getRealUrl() {
		return url;
	}

	/**
	 * A local file played instead of the stream, or null.
	 */
	public String getLocalPath() {
		return null;
	}
}
