package com.nornenex.ezhouxing.net;

import com.nornenex.ezhouxing.util.CommonUtils;

import org.kymjs.kjframe.http.j;

public abstract class LoggingHttpHandler extends j {

	/**
	 * Logs the response under tag Http and hands it to onResponse; overriding subclasses must call super to keep it.
	 */
	@Override
	public void a(String response) {
		CommonUtils.log("Http", "response=" + response);
		onResponse(response);
	}

	public void onResponse(String response) {
	}

}
