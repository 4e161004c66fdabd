package com.nornenex.ezhouxing.bean;

/**
 * Four positional strings; RecordGroup uses one per row of its items.
 */
public class RecordQuad {
	public String first;
	public String second;
	public String third;
	public String fourth;
}
