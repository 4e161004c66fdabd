/*
 * Plain holder for one hot activity row; every field is text, and nothing here fills or checks
 * them.
 */
package com.nornenex.ezhouxing.bean;

/**
 * One row of the hot activity list; the duration is kept as text, e.g. "2015-10-10至2015-11-10".
 */
public class HotActivity {
	public String id;
	/** 活动时间 **/
	public String duration;
	/** 活动图片，列表中未显示 **/
	public String imageUrl;
	/** 活动描述 **/
	public String description;

}
