package com.zallenex.learne.api.util;

import android.text.TextUtils;

/**
 * 用于给ApiTask提供帮助的类
 * 一般ApiTask不直接调用此类
 */
public class Caller {
	private static RequestCache requestCache = null;

	private Caller() {
	}
	/**
	 * 添加缓存
	 * @param url
	 * @param content
	 */
	public static void addRequestCache(String url,String content){
		if(requestCache == null){
			requestCache = new RequestCache();
		}
		requestCache.addToCache(url, content);
	}
	/**
	 * 执行get请求
	 * @param url
	 * @param userCache
	 * @return String
	 * @throws WSError 如果请求发生异常则抛出WSError
	 */
	public static String doGet(String url,boolean userCache) throws WSError{
		String ret;
		// The cache exists only after the first addRequestCache call. Until then, and for null or
		// empty cached values, the request goes to the network.
		if(userCache && requestCache != null){
			ret = requestCache.getFromCache(url);
			if(!TextUtils.isEmpty(ret)){
				return ret;
			}
		}
		ret = Helper.doGetString(url);
		return ret;
	}
}
