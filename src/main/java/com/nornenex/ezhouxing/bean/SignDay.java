package com.nornenex.ezhouxing.bean;

/**
 * One day cell of the sign-in calendar; month, day and state are kept as text.
 */
public class SignDay {
	/** 月份 **/
	public String month;
	/** 日期 **/
	public String day;
	/** 签到状态："0" 已签到，"1" 已补签，"2" 未签到 **/
	public String state;
}
