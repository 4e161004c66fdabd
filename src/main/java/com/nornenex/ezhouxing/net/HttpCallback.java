/*
 * Delivers a request's outcome: typed data on success, or a code and message on failure.
 */
package com.nornenex.ezhouxing.net;

public interface HttpCallback<T> {
	void onSuccess(T data);

	void onFailure(String code, String message);
}
