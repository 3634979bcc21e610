/*
 * Book is an Album with a level, a favourite flag, a description, a lesson count and two category
 * names. It is built from a server JSON object. Both factories return null rather than throw, on
 * an empty string, a null object, or any key that is missing or has the wrong type, so callers
 * must null-check.
 */
package com.zallenex.learne.data;

import android.text.TextUtils;

import com.zallenex.learne.media.Album;

import org.json.JSONException;
import org.json.JSONObject;

public class Book extends Album {
	private static final long serialVersionUID = -5416981525355187018L;

	public String level;

	public boolean favour;
	public String description;
	public int count;
	public String largeName;
	public String smallName;
	

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public boolean isFavour() {
		return favour;
	}

	public void setFavour(boolean favour) {
		this.favour = favour;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return count;
	}
	
	/**
	 * Parses the text and hands the object to create(JSONObject). Malformed JSON is logged and
	 * yields null, as does a null or empty string.
	 */
	public static Book create(String json) {
		Book book = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				book = create(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return book;
	}

	/**
	 * favour is never read from JSON, so it stays false until setFavour is called.
	 */
	public static Book create(JSONObject json) {
		Book book = null;
		if (json == null) {

		} else {
			try {
				book = new Book();
				book.id = json.getInt("id");
				book.name = json.getString("name");
				book.largeName = json.getString("largeName");
				book.smallName = json.getString("smallName");
				book.count = json.getInt("count");
				// The JSON key grade fills level, and picture fills the inherited image field.
				book.level = json.getString("grade");
				book.image = json.getString("picture");
				// HTML line breaks in memo become newlines, so "a<br/>b" turns into "a" and "b" on
				// two lines.
				book.description = json.getString("memo").replace("<br/>", "\n");
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed key throws away the half-filled Book, so callers never get partial
				// data.
				book = null;
			}
		}
		return book;
	}
	
	@Override
	public String toString() {
		return "Book [level=" + level + ", favour=" + favour
				+ ", description=" + description + ", count=" + count
				+ ", toString()=" + super.toString() + "]";
	}

}
