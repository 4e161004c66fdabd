/*
 * Holds one user's VIP status and reward figures behind private fields with getters and setters.
 * Amounts, rates and totals are doubles. The next-level money and the two status flags are kept as
 * raw strings and interpreted only when read. getVipMoneyDelta parses the next-level amount and
 * subtracts the current tender amount, and isVip and isApply turn the flags into booleans. The
 * class is Serializable, so the raw flag strings travel with the object unchanged.
 */
package com.nornenex.ezhouxing.bean;

import com.nornenex.ezhouxing.util.CommonUtils;

import java.io.Serializable;

public class VipInfo implements Serializable {
	public static final String TAG = "vip_info";

	/** 是否是尊享用户 **/
	public static final String IS_VIP = "isvip";
	/** 是否已申请 **/
	public static final String IS_APPLY = "isapply";
	/** 用户头像 **/
	public static final String PIC = "vip_pic";
	/** vip等级 **/
	public static final String NAME = "vipname";
	/** vip对应投资金额 **/
	public static final String TENDER_VIP = "vip_tender";
	/** vip对应奖励倍率 **/
	public static final String REWARD_VIP = "vip_reward";
	/** vip对应半年历史累计年化 **/
	public static final String ANNUAL_VIP = "annualtotal";
	/** 尊享用户 ID **/
	public static final String ID = "vip_id";
	/** 升级后的用户id **/
	public static final String UP_ID = "vip_up_id";
	/** 升级后的对应金额 **/
	public static final String UP_MONEY = "vip_up_money";
	/** 本月现金奖励 **/
	public static final String REWARD_MONTH = "tenderMonthReward";
	/** 本月预计半年历史累计年化 **/
	public static final String ANNUAL = "annualtotal_total";
	/** 本月预计年化奖励 **/
	public static final String ANNUAL_MONTH = "annualMonthReward";
	/** 现金累计奖励 **/
	public static final String REWARD = "vip_reward_total";
	/** 累计年化 **/
	public static final String FRIEND_SHIP = "vip_friend_ship";
	/** 现金奖励规则 **/
	public static final String RULE = "vip_be_rule";
	/** vip特权 **/
	public static final String VIP_RIGHTS = "vip_activity";
	/** 本期奖励时长 **/
	public static final String TYPE_NOW = "now";
	/** 本期年化奖励时长 **/
	public static final String TYPE_ANNUAL = "month";
	private String vipPic;
	private String vipName;
	/**
	 * Current level's tender amount; getVipMoneyDelta subtracts it from the parsed next-level
	 * amount.
	 */
	private double vipTender;
	private double rewardVip;
	private double annualVip;
	private String vipId;
	private String vipIdNext;
	/**
	 * Kept as text and parsed only inside getVipMoneyDelta; the plain getter returns it unparsed.
	 */
	private String vipMoneyNext;
	private double rewardMonth;
	private double annualMonth;
	private double annual;
	private double reward;
	private String shipReward;
	private String shipAnnual;
	private double vipRule;
	private String vipRights;
	/**
	 * Raw flag text; isVip() treats only the exact string "1" as true.
	 */
	private String isVip;
	/**
	 * Raw flag text; isApply() treats "true" in any letter case as true.
	 */
	private String isApply;

	public double getAnnual() {
		return annual;
	}

	public double getAnnualMonth() {
		return annualMonth;
	}

	public double getAnnualVip() {
		return annualVip;
	}

	public double getReward() {
		return reward;
	}

	public double getRewardMonth() {
		return rewardMonth;
	}

	public double getRewardVip() {
		return rewardVip;
	}

	public String getShipAnnual() {
		return shipAnnual;
	}

	public String getShipReward() {
		return shipReward;
	}

	public String getVipId() {
		return vipId;
	}

	public String getVipIdNext() {
		return vipIdNext;
	}

	/**
	 * Returns the amount still needed to reach the next level as formatted text. Example:
	 * vipMoneyNext "50000" and vipTender 20000 give CommonUtils.formatDecimal(30000.0). When the
	 * text cannot be parsed, the empty string is returned.
	 */
	public String getVipMoneyDelta() {
		String delta = "";
		try {
			// Double.valueOf accepts surrounding whitespace, so " 50000 " parses the same as
			// "50000".
			double numNext = Double.valueOf(vipMoneyNext);
			delta = CommonUtils.formatDecimal(numNext - vipTender);
		} catch (NumberFormatException e) {
			// The failure is only printed; the method still returns the initial empty string, so
			// callers must handle "" as well as a number.
			e.printStackTrace();
		}
		return delta;
	}

	public String getVipMoneyNext() {
		return vipMoneyNext;
	}

	public String getVipName() {
		return vipName;
	}

	public String getVipPic() {
		return vipPic;
	}

	public String getVipRights() {
		return vipRights;
	}

	public double getVipRule() {
		return vipRule;
	}

	public double getVipTender() {
		return vipTender;
	}

	public boolean isApply() {
		// Null, "1" or "yes" all give false; "TRUE" and "True" give true.
		boolean apply = "true".equalsIgnoreCase(isApply);
		return apply;
	}

	public boolean isVip() {
		// Null, "true" or " 1" give false; only "1" gives true.
		boolean vip = "1".equals(isVip);
		return vip;
	}

	public void setAnnual(double annual) {
		this.annual = annual;
	}

	public void setAnnualMonth(double annualMonth) {
		this.annualMonth = annualMonth;
	}

	public void setAnnualVip(double annualVip) {
		this.annualVip = annualVip;
	}

	/**
	 * Stores the raw text that isApply() later interprets; no conversion happens here.
	 */
	public void setApplyFlag(String isApply) {
		this.isApply = isApply;
	}

	public void setReward(double reward) {
		this.reward = reward;
	}

	public void setRewardMonth(double rewardMonth) {
		this.rewardMonth = rewardMonth;
	}

	public void setRewardVip(double rewardVip) {
		this.rewardVip = rewardVip;
	}

	public void setShipAnnual(String shipAnnual) {
		this.shipAnnual = shipAnnual;
	}

	public void setShipReward(String shipReward) {
		this.shipReward = shipReward;
	}

	/**
	 * Stores the raw text that isVip() later compares against "1".
	 */
	public void setVipFlag(String isVip) {
		this.isVip = isVip;
	}

	public void setVipId(String vipId) {
		this.vipId = vipId;
	}

	public void setVipIdNext(String vipIdNext) {
		this.vipIdNext = vipIdNext;
	}

	public void setVipMoneyNext(String vipMoneyNext) {
		this.vipMoneyNext = vipMoneyNext;
	}

	public void setVipName(String vipName) {
		this.vipName = vipName;
	}

	public void setVipPic(String vipPic) {
		this.vipPic = vipPic;
	}

	public void setVipRights(String vipRights) {
		this.vipRights = vipRights;
	}

	public void setVipRule(double vipRule) {
		this.vipRule = vipRule;
	}

	public void setVipTender(double vipTender) {
		this.vipTender = vipTender;
	}
}
