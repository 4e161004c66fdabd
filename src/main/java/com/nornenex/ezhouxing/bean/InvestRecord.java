/*
 * Holds one investment row as text: who invested, how much, and when.
 */
package com.nornenex.ezhouxing.bean;

/**
 * Plain holder of three public strings, each null until assigned.
 */
public class InvestRecord {
	/** 投资人 **/
	public String invester;
	public String amount;
	/** 投资时间 **/
	public String investTime;
}
