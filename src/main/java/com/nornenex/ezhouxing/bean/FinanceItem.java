/*
 * Holds one investment. id through receivable are filled from loadInvestList rows; the remaining
 * fields come from loadInvestDetail, which sets id but leaves title, amount, time and receivable
 * unset.
 */
package com.nornenex.ezhouxing.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 我的投资：列表行与收款明细
 */
public class FinanceItem implements Serializable {

	public String id;
	public String title;
	public String amount;
	public String time;
	/** 待收金额 **/
	public String receivable;

	public Borrow product;
	public String investMoney;
	public String investTime;
	public String statusText;
	public String pendingMoney;
	/** 使用的加息券，可为null **/
	public Reward reward;
	public String incomeMoney;
	public String incomeTotal;
	/** 收款明细 **/
	public List<ReceivePayment> payments;

}
