package com.nornenex.ezhouxing.bean;

import java.util.List;

/** 邀请奖励列表：邀请人数与每笔投资奖励记录 **/
public class InviteRewardList {
	/** 邀请人数 **/
	public String count;
	/** 记录列表 **/
	public List<InviteReward> items;
}
