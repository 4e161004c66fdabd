/*
 * Pairs a list of Banner ads with a list of Borrow listings.
 */
package com.nornenex.ezhouxing.bean;

import java.util.List;

public class BannerBorrowList {
	/** 广告信息 **/
	public List<Banner> banners;
	/** 标信息 **/
	public List<Borrow> borrows;
}
