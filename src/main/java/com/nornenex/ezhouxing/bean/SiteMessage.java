/*
 * Holds one site message as text fields with a read flag; nothing here validates them.
 */
package com.nornenex.ezhouxing.bean;

/**
 * Five strings plus a flag that defaults to false when never set.
 */
public class SiteMessage {
	public String id;
	public String category;
	public String title;
	public String content;
	public String time;
	/** 是否已读 **/
	public boolean read;
}
