package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;

/**
 * 用来存储一下基本信息,不需要实时更新
 * 
 */
public class UserLoginInfo {
	/**
	 * Takes the ID computed for UserInfo, not for this class, once during class loading.
	 */
	private static final long serialVersionUID = computeSerialVersion();
	private String token;
	private String sessionKey;

	public static long computeSerialVersion() {
		return ObjectStreamClass.lookup(UserInfo.class).getSerialVersionUID();
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

}
