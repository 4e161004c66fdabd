/*
 * Serializable node of a tree of introduction entries. Each node holds key, title, value and image
 * strings plus a list of child nodes of the same type, so callers can walk nested sections
 * recursively. The htmlIntroduce field is public and sits outside the getter and setter pairs.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.List;

public class BorrowIntroduction implements Serializable {

	public String htmlIntroduce;
	private static final long serialVersionUID = getSerialId();
	/**
	 * Returns UserInfo's serial version UID for use as this class's own.
	 */
	public static long getSerialId() {
		ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
		return oc.getSerialVersionUID();
	}

	private String mKey;
	private String mTitle;
	private String mValue;
	private String mImgUrl;
	/**
	 * Child nodes of the same type. Null or empty means a leaf, and the setter keeps the caller's
	 * list reference.
	 */
	private List<BorrowIntroduction> mChild;
	
	public List<BorrowIntroduction> getChild() {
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
	public void setChild(List<BorrowIntroduction> mChild) {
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
