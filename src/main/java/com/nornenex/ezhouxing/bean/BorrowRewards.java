/*
 * Pairs one Borrow listing with its list of Reward coupons.
 */
package com.nornenex.ezhouxing.bean;

import java.util.List;

public class BorrowRewards {
	/** 标信息 **/
	public Borrow borrow;
	/** 加息券列表 **/
	public List<Reward> rewards;
}
