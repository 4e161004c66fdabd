/*
 * Serializable record of four string properties, each with a plain getter and setter that store
 * and return the value unchanged.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;

public class Banner implements Serializable {
	
	private static final long serialVersionUID = getSerialId();
	
	/**
	 * Returns the serial version UID that ObjectStreamClass reports for UserInfo, so this class
	 * shares UserInfo's value rather than one derived from its own fields.
	 */
	public static long getSerialId() {
		ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
		return oc.getSerialVersionUID();
	}

	private String mId;
	private String mImgUrl;
	private String mLinkUrl;
	private String mTitle;
	
	public String getId() {
		return mId;
	}
	public String getImgUrl() {
		return mImgUrl;
	}
	public String getLinkUrl() {
		return mLinkUrl;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setId(String mId) {
		this.mId = mId;
	}
	public void setImgUrl(String mImgUrl) {
		this.mImgUrl = mImgUrl;
	}
	public void setLinkUrl(String mLinkUrl) {
		this.mLinkUrl = mLinkUrl;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

}
