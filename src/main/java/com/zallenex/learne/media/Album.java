/*
 * Holds a book's id, name and cover image for the player; being Serializable lets it travel inside
 * a PlaylistEntry.
 */
package com.zallenex.learne.media;

import java.io.Serializable;

/**
 * A book as the player sees it: id, name and cover image.
 */
public class Album implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String image;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Lists all three fields; unset name or image prints as null.
	 */
	@Override
	public String toString() {
		return "Album [id=" + id + ", name=" + name + ", image=" + image + "]";
	}
}
