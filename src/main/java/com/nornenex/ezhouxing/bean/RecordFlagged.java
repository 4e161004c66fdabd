package com.nornenex.ezhouxing.bean;

/**
 * Five strings plus a flag that defaults to false when never set.
 */
public class RecordFlagged {
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
	/** 是否购买了新手标 **/
	public boolean flagged;
}
