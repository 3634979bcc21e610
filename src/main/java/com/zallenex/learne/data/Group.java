/*
 * Group holds one top-level category read from JSON: its id, name, type and count. The string
 * factory parses the text and delegates to the object factory, and both return null instead of
 * throwing.
 */
package com.zallenex.learne.data;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
	private static final long serialVersionUID = -3523001363459872049L;

	public int largeId;
	public String largeName;
	public int type;
	public int count;

	public static Group create(String json) {
		Group group = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				group = create(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return group;
	}

	public static Group create(JSONObject json) {
		Group group = null;
		if (json == null) {

		} else {
			try {
				group = new Group();
				group.largeId = json.getInt("largeId");
				group.largeName = json.getString("largeName");
				group.type = json.getInt("type");
				group.count = json.getInt("count");
			} catch (JSONException e) {
				// Any missing or mistyped key drops the whole Group, so callers see null and never
				// a partial object.
				e.printStackTrace();
				group = null;
			}
		}
		return group;
	}
}
