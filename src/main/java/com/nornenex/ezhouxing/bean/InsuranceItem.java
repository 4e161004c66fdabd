/*
 * Title–value pair with plain getters and setters and no other logic. Its static serialVersionUID
 * is filled once from computeSerialVersion, which asks ObjectStreamClass for the ID of another
 * class.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;

/**
 * 用来存储一下基本信息,不需要实时更新
 * 
 */
public class InsuranceItem {
	/**
	 * Takes the ID computed for UserInfo, not for this class, once during class loading.
	 */
	private static final long serialVersionUID = computeSerialVersion();
	private String title;
	private String value;

	public static long computeSerialVersion() {
		return ObjectStreamClass.lookup(UserInfo.class).getSerialVersionUID();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
