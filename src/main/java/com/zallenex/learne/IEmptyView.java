/*
 * Contract for a list placeholder showing text, loading or load-failure states.
 */
package com.zallenex.learne;

import android.view.View;

public interface IEmptyView {
	public void showText(String text);
	public View getEmptyView();
	public void showLoadFail();
	public void showLoading();
}
