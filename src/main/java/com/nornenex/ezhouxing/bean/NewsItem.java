/*
 * Bare holder with no behaviour; id and time are unparsed text, so any parsing happens in callers.
 */
package com.nornenex.ezhouxing.bean;

/**
 * One row of the news list: id, icon URL, title, content and time, all as text and null until
 * assigned.
 */
public class NewsItem {
	public String id;
	public String iconUrl;
	public String title;
	public String content;
	public String time;
}
