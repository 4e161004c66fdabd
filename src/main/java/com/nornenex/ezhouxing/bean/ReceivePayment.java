/*
 * Serializable record of four public string fields with no accessors.
 */
package com.nornenex.ezhouxing.bean;

import java.io.Serializable;

public class ReceivePayment implements Serializable {
	
	public String id;
	public String amount;
	public String time;
	public String status;
	
}
