package com.nornenex.ezhouxing.bean;

/**
 * Time, amount and balance are stored as strings, not parsed values.
 */
public class RecordTriad {
	/** 充值时间 **/
	public String first;
	/** 充值金额 **/
	public String second;
	/** 可用余额 **/
	public String third;
}
