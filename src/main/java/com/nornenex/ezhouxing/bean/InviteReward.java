/*
 * Four text fields with no logic; profit stays text, so callers format or parse it.
 */
package com.nornenex.ezhouxing.bean;

/**
 * One investment by an invited user and the reward it earned; InviteRewardList holds one per row.
 */
public class InviteReward {
	public String invester;
	public String borrowName;
	public String investTime;
	public String profit;
}
