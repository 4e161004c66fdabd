package com.nornenex.ezhouxing.bean;

/**
 * Four public strings; amounts and percentages are kept as text, not numbers.
 */
public class FieldQuad {
	/** 理财 **/
	public String first;
	public String second;
	/** 历史累计收益(元) **/
	public String third;
	/** 历史年化收益(%) **/
	public String fourth;

}
