package com.nornenex.ezhouxing.bean;

/**
 * Holds one record's time, title, summary and content as text; every field stays null until its
 * setter is called.
 */
public class DetailRecord {

	private String time;
	private String title;
	private String summary;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
