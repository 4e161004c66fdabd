package com.nornenex.ezhouxing.bean;

/**
 * Five positional strings, null until assigned; nothing here parses them.
 */
public class RecordQuint {
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
}
