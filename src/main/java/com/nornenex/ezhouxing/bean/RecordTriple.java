package com.nornenex.ezhouxing.bean;

/**
 * Three strings whose meaning depends on the list: in the invite list (InviteList) the invited
 * user's name, mobile and invite time; in the VIP reward list the time, money and title.
 */
public class RecordTriple {
	/** 邀请列表：用户名；尊享奖励：时间 **/
	public String first;
	/** 邀请列表：手机号；尊享奖励：金额 **/
	public String second;
	/** 邀请列表：邀请时间；尊享奖励：说明 **/
	public String third;
}
