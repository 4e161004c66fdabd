/*
 * Serializable key, title, value, image URL and child record, all plain strings stored and
 * returned unchanged by their getters and setters. Unlike BorrowIntroduction, the child here is a
 * single string rather than a nested list.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * 借款扩展信息Bean类
 */
public class BorrowExtend implements Serializable {
	
	private static final long serialVersionUID = getSerialId();
	
	/**
	 * Returns UserInfo's serial version UID, which this class adopts as its own.
	 */
	public static long getSerialId() {
		ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
		return oc.getSerialVersionUID();
	}

	private String mKey;
	private String mTitle;
	private String mValue;
	private String mImgUrl;
	private String mChild;
	
	public String getChild() {
		return mChild;
	}
	public String getImgUrl() {
		return mImgUrl;
	}
	public String getKey() {
		return mKey;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getValue() {
		return mValue;
	}
	public void setChild(String mChild) {
		this.mChild = mChild;
	}
	public void setImgUrl(String mImgUrl) {
		this.mImgUrl = mImgUrl;
	}
	public void setKey(String mKey) {
		this.mKey = mKey;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public void setValue(String mValue) {
		this.mValue = mValue;
	}

}
