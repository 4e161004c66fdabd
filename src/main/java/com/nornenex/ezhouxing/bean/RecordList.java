package com.nornenex.ezhouxing.bean;

import java.util.List;

/**
 * A titled group of RecordTriple rows; items stays null until assigned.
 */
public class RecordList {
	/** 分组标题 **/
	public String title;
	/** 记录列表 **/
	public List<RecordTriple> items;
}
