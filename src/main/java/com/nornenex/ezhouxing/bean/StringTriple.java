package com.nornenex.ezhouxing.bean;

/**
 * Plain holder of three public strings, each null until assigned.
 */
public class StringTriple {
	/** 理财 **/
	public String firstValue;
	public String secondValue;
	/** 历史累计收益(元) **/
	public String thirdValue;
}
