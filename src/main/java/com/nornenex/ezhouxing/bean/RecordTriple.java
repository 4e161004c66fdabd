package com.nornenex.ezhouxing.bean;

/**
 * Project name, amount and time are all held as plain strings.
 */
public class RecordTriple {
	/** 项目名称 **/
	public String first;
	/** 项目金额 **/
	public String second;
	/** 发布时间 **/
	public String third;
}
