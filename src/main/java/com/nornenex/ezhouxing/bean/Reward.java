/*
 * A serializable interest coupon: private text fields behind plain getters and setters, plus a
 * public isSelected flag that starts false. Values are stored as given; money holds the rate
 * without a percent sign, which the reward list rows add.
 */
package com.nornenex.ezhouxing.bean;

import java.io.Serializable;

/**
 * 加息券
 */
public class Reward implements Serializable {

	private String id;
	private String title;
	/** 加息利率（%） **/
	private String money;
	/** 获得时间 **/
	private String acquire;
	/** 过期时间 **/
	private String expire;
	/** 投标时是否选中 **/
	public boolean isSelected;

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getMoney() {
		return money;
	}
	public String getAcquire() {
		return acquire;
	}
	public String getExpire() {
		return expire;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public void setAcquire(String acquire) {
		this.acquire = acquire;
	}
	public void setExpire(String expire) {
		this.expire = expire;
	}

}
