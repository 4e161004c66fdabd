package com.nornenex.ezhouxing.bean;

/**
 * Amount, rate, expected income, term and time are all kept as strings.
 */
public class RecordPentad {
	/** 金额 **/
	public String first;
	/** 年利率 **/
	public String second;
	/** 预期收益(元) **/
	public String third;
	/** 理财期限 **/
	public String fourth;
	/** 委托时间 **/
	public String fifth;
}
