/*
 * Child holds one subcategory read from JSON: its id, its name, its parent category name and a
 * count.
 */
package com.zallenex.learne.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Child implements Serializable{
	private static final long serialVersionUID = -4881077022003489034L;
	/**
	 * These are negative constant ids; create does not set them itself.
	 */
	public static final int UNLOAD_ID = -9999;
	public static final int LOADING_ID = -10000;
	
	public int count;
	public int smallId;
	public String largeName;
	public String smallName;
	
	/**
	 * Returns null for a null object, or when any of the four keys is missing or cannot be
	 * converted.
	 */
	public static Child create(JSONObject json) {
		Child child = null;
		if (json == null) {

		} else {
			try {
				child = new Child();
				child.smallId = json.getInt("smallId");
				child.smallName = json.getString("smallName");
				child.largeName = json.getString("largeName");
				child.count = json.getInt("count");
			} catch (JSONException e) {
				e.printStackTrace();
				child = null;
			}
		}
		return child;
	}

}
