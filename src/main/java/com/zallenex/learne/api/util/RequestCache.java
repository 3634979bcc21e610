package com.zallenex.learne.api.util;

/**
 * 请求缓存控制(缓存最后请求的几个请求响应)
 */
public class RequestCache extends LRU<String> {

}
