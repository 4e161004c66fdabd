/*
 * Carries home data: banner ads, Borrow listings and latest Bulletin notices.
 */
package com.nornenex.ezhouxing.bean;

import java.util.List;

public class HomeData {
	/** banner广告数据 **/
	public List<Banner> banners;
	/** 公告标数据 **/
	public List<Borrow> borrows;
	/** 最新公告 **/
	public List<Bulletin> bulletins;
}
