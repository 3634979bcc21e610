/*
 * Merges bursts of refresh requests so that the listener runs once 100 ms after the first request.
 * Any further requests made while that message is pending cause exactly one more run, 1500 ms
 * later.
 */
package com.zallenex.learne;

import android.os.Handler;
import android.os.Message;

/**
 * 这个类负责连续请求刷新
 */
public class RefreshHandler extends Handler {
	
	private final static int REFRESH_MSG = 0;
	private boolean haveNext = false;
	
	private IRefreshListener listener;

	public void postRefreshRequest() {
		// A request made while a refresh message is queued only raises the flag and does not queue
		// a second message.
		if(this.hasMessages(REFRESH_MSG)) {
			haveNext = true;
		} else {
			this.sendEmptyMessageDelayed(REFRESH_MSG, 100);
		}
	}
	
	public void setOnRefreshListener(IRefreshListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(msg.what == REFRESH_MSG) {
			if(haveNext) {
				haveNext = false;
				// The follow-up is queued before the listener runs, so requests made during
				// onRefresh see it pending.
				this.sendEmptyMessageDelayed(REFRESH_MSG, 1500);
			}
			if(listener != null) {
				listener.onRefresh();
			}
		}
	}
	
	public interface IRefreshListener {
		public void onRefresh();
	}
	
}
