/*
 * Callbacks around one URL request; returning true from onApiCompleted makes ApiTask cache the
 * data.
 */
package com.zallenex.learne.api.util;

public interface ApiListener {
	void onApiStart(String url);

	boolean onApiCompleted(String url,String data,boolean state);
}
