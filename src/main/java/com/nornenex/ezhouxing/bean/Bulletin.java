/*
 * Serializable record with the same five string properties as BorrowExtend: key, title, value,
 * image URL and a child string. Each has a plain getter and setter with no checks, and the class's
 * serialVersionUID is taken from UserInfo rather than computed from its own fields.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;

public class Bulletin implements Serializable {

    private static final long serialVersionUID = getSerialId();

    /**
     * Looks up UserInfo's stream class descriptor and returns its serial version UID.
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
