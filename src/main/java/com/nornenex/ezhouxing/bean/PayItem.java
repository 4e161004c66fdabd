/*
 * Serializable payment record whose five string fields are public and are read and written
 * directly, with no accessors or validation.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;

public class PayItem implements Serializable {

	private static final long serialVersionUID = getSerialId();
	
	/**
	 * Shares UserInfo's serial version UID.
	 */
	public static long getSerialId() {
		ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
		return oc.getSerialVersionUID();
	}
	
	public String amount;
	public String channel;
	public String feeInfo;
	public String result;
	public String time;
	
}
