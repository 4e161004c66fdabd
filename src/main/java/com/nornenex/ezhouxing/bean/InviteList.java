package com.nornenex.ezhouxing.bean;

import java.util.List;

/**
 * The invited users as RecordTriple rows, with their count; items stays null until assigned.
 */
public class InviteList {
	/** 邀请人数 **/
	public String count;
	/** 记录列表 **/
	public List<RecordTriple> items;
}
