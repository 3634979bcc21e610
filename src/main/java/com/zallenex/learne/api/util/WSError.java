/*
 * A checked exception whose only content is its message text.
 */
package com.zallenex.learne.api.util;

/**
 * 网络请求失败时抛出的异常
 */
public class WSError extends Exception {
	private static final long serialVersionUID = 1L;

	public WSError(String message) {
		super(message);
	}
}
