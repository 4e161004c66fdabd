/*
 * Bare data holder: key, value, title, and image and link URLs, all unchecked text.
 */
package com.nornenex.ezhouxing.bean;

/**
 * One entry of the invite page, told apart by its key; every field starts null.
 */
public class InviteInfo {
	public String key;
	public String value;
	public String title;
	public String imgUrl;
	public String linkUrl;
}
