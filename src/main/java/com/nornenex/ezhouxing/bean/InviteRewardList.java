package com.nornenex.ezhouxing.bean;

import java.util.List;

/** 返回的交易记录数据列表,带有section,目前只有交易记录需要 **/
public class InviteRewardList {
	/** 邀请人数 **/
	public String count;
	/** 记录列表 **/
	public List<InviteReward> items;
}
