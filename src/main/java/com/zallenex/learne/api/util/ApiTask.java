package com.zallenex.learne.api.util;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Api操作基类
 */
public abstract class ApiTask extends AsyncTask<Void, Void, Boolean> implements ApiListener{
	/**
	 * 请求URL
	 */
	protected String url;
	/**
	 * 是否使用缓存数据 默认true
	 */
	protected boolean userCache;
	
	protected String data = null;
	
	/**
	 * 构造Api任务
	 * @param url 请求URL
	 */
	public ApiTask(String url) {
		this(url,true);
	}
	
	/**
	 * 构造Api任务
	 * @param url 请求URL
	 * @param userCache 是否使用缓存数据
	 */
	public ApiTask(String url,boolean userCache){
		this.userCache = userCache;
		this.url = url;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onApiStart(url);
	}

	/**
	 * On WSError or an error status, data stays null and the result is false; onApiCompleted still
	 * receives both.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			data = Caller.doGet(url, userCache);
			// doGet gives null for an error status such as 404 or 500.
			return data != null;
		} catch (WSError e) {
			Log.e("HTTP",e.getMessage());
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Cancelled tasks neither notify the listener nor write to the cache.
		if(!isCancelled()){
			if(onApiCompleted(url,data,result)){
				Caller.addRequestCache(url, data);
			}
		}
	}
}
