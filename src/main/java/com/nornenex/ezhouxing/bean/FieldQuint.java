package com.nornenex.ezhouxing.bean;

/**
 * Five public strings read by position; every field starts null.
 */
public class FieldQuint {
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
}
