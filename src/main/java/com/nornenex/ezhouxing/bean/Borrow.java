/*
 * Holds one loan listing, keeping most amounts, rates and times as strings exactly as supplied,
 * and derives display values from them. Funding progress comes either from a positive value given
 * to setProgress or from a percentage computed from amount and need. The annual rate string is
 * split at its first dot into integer and fractional parts for separate display. Expiry compares
 * the parsed end time with the current clock, and an end time that cannot be parsed counts as not
 * expired.
 */
package com.nornenex.ezhouxing.bean;

import android.text.TextUtils;

import com.nornenex.ezhouxing.util.CommonUtils;

import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Borrow implements Serializable {

	private static final long serialVersionUID = getSerialId();

	//事实上本处的所有成员都要继承自Java中的Serializable接口
	public List<BorrowExtend> extendList;

	/**
	 * Preset progress percentage. Only a value above 0 overrides the computed one, so 0 or a
	 * negative value means "compute from amount and need".
	 */
	private float progress;
	/**
	 * Uses UserInfo's serial version UID as this class's own, like the other bean classes here.
	 */
	public static long getSerialId() {
		ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
		return oc.getSerialVersionUID();
	}

	/**
	 * 计算投标进度
     */
	public float calculateProgress() {
		float f = 0;
		float bar = 0;
		try {
			f = Float.valueOf(amount);
			// Percentage already raised, as (total - remaining) * 100 / total. For example, amount
			// "10000" and need "2500" give 7500 * 100 / 10000 = 75.0.
			bar = (f - Float.valueOf(need)) * 100.0f / f;
			BigDecimal b = new BigDecimal(bar);
			// Rounds half-up to one decimal place, so amount "3" and need "2" give 33.333… which
			// becomes 33.3. A zero amount yields NaN or infinity, which the BigDecimal constructor
			// rejects with NumberFormatException.
			bar = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		} catch (NumberFormatException | NullPointerException e) {
			e.printStackTrace();
			// A null or non-numeric amount or need, or a zero amount, ends up here and reports 0
			// progress instead of throwing.
			bar = 0;
		}
		return bar;
	}
	public String getActDesc() {
		// Null or empty text becomes "", and each "<br>" tag becomes a line break for plain-text
		// display.
		return TextUtils.isEmpty(actDesc) ? "" : actDesc.replace("<br>", "\n");
	}
	
	public String getActImageUrl() {
		return actImageUrl;
	}
	
	public String getAmount() {
		return amount;
	}
	
	public String getChannelImgUrl() {
		return channelImgUrl;
	}
	
	public long getCondition() {
		return condition;
	}
	
	public String getDesc() {
		return desc;
	}

	/**
	 * 获取筹款截止时间
     */
	public String getEndTime() {
		return endtime;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * 获取借款的Banner图
     */
	public String getImgUrl() {
		return imgUrl;
	}
	
	public int getIncrater() {
		return incrater;
	}

	/**
	 * 获取年利率的整数部分
     */
	public String getIntrest() {
        String intrest = "";
        try {
        	// Keeps everything before the first dot: "12.5" gives "12", and "8" with no dot is
        	// returned whole.
        	int index = lilv.indexOf(".");
        	intrest = index < 0 ? lilv : lilv.substring(0, index);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	// A null rate throws on indexOf, so the result is null rather than an empty string.
        	intrest = lilv;
        }
        return intrest;
	}
	
	/**
	 * 获取年利率的小数部分（包括小数点）
     */
	public String getIntrestFloat() {
        String intrest = "";
        try {
        	int index = lilv.indexOf(".");
        	// Keeps the dot and everything after it unpadded: "12.5" gives ".5". A rate with no
        	// dot gets ".00", so concatenating with getIntrest still reads like a decimal.
        	intrest = index < 0 ? ".00" : lilv.substring(index);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	// A null rate also falls back to ".00".
        	intrest = ".00";
        }
        return intrest;
	}
	
	public String getLilv() {
		return lilv;
	}
	
	public String getLockTime() {
		return term;
	}
	
	public String getMaxInvest() {
		return maxInvest;
	}
	
	public String getMinInvest() {
		return minInvest;
	}

	/**
	 * 获取剩余可投标金额
     */
	public String getNeed() {
		return need;
	}
	
	public String getPayType() {
		return payType;
	}

	/**
	 * 获取标的筹标进度
     */
	public String getProgress() {
		String p = "";
		//如果事先设定了进度，则使用设定的进度，否则根据借款金额和待投资金额计算进度
		if (progress > 0) {
			// A preset value is printed through float-to-string conversion, so a preset 80 shows
			// as "80.0".
			p = "" + progress;
		} else {
			float bar = calculateProgress();
			int temp = (int) bar;
			// A computed whole number drops its decimals ("75" rather than "75.0"), while a
			// fractional one keeps its single rounded digit, such as "33.3".
			p = (bar - temp == 0.0f) ? ("" + temp) : ("" + bar);
		}
		return p;
	}
	
	public float getProgressBar() {
		// Numeric form of the same choice as getProgress: the preset value when positive,
		// otherwise the computed percentage.
		return progress > 0 ? progress : calculateProgress();
	}

	public String getTender() {
		return tender;
	}

	/**
	 * 获取借款期限
     */
	public String getTerm() {
		return term;
	}
	
	public String getTermType() {
		return termtype;
	}
	
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}

	public String getVerifyTime() {
		return verifytime;
	}

	/**
	 * 判断该标的是否已到期
	 *
	 * @return true表示已到期，false表示未到期
     */
	public boolean isExpire() {
		Date currentDate = new Date();  //当前时间
		// The end-time string is parsed by CommonUtils. A null result skips the comparison and the
		// method returns false.
		Date lockEndDate = CommonUtils.parseDateTime(endtime);
		if (lockEndDate != null) {
			long lockRemain = lockEndDate.getTime() - currentDate.getTime();  //剩余时间（毫秒）
			// Only a strictly negative remainder counts as expired, so an end time equal to the
			// current millisecond is still open.
			return lockRemain < 0;
		}
		return false;
	}

	public void setActDesc(String actDesc) {
		this.actDesc = actDesc;
	}
	
	public void setActImageUrl(String actImageUrl) {
		this.actImageUrl = actImageUrl;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setChannelImgUrl(String channelImgUrl) {
		this.channelImgUrl = channelImgUrl;
	}
	
	public void setCondition(long condition) {
		this.condition = condition;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEndTime(String t) {
		endtime = t;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setIncrater(int incrater) {
		this.incrater = incrater;
	}

	public void setLilv(String lilv) {
		this.lilv = lilv;
	}

	public void setLockTime(String t) {
		lockTime = t;
	}

	public void setMaxInvest(String maxInvest) {
		this.maxInvest = maxInvest;
	}

	public void setMinInvest(String minInvest) {
		this.minInvest = minInvest;
	}

	public void setNeed(String need) {
		this.need = need;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	/**
	 * Any positive value here overrides the amount and need calculation in getProgress and
	 * getProgressBar. Set 0 to go back to the computed value.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	public void setTender(String tender) {
		this.tender = tender;
	}
	
	public void setTerm(String t) {
		term = t;
	}
	
	public void setTermType(String type) {
		termtype = type;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setVerifyTime(String verifytime) {
		this.verifytime = verifytime;
	}
	private String title;						//借款标题
	private String imgUrl;						//Banner图地址
	private String id;							//借款标ID
	private String endtime;						//筹款截止时间
	private String verifytime;					//借款标发布时间
	private String amount;						//借款总额度
	private String minInvest;					//最小投资额度
	private String maxInvest;					//最大投资额度
	private String need;						//剩余金额（可投资金额）
	private String tender;						//已投资金额
	private int incrater;						//借款标添加的一些标签（利率加息？）
	private String lilv;						//年利率
	private String term;						//借款期限
	private String termtype;					//期限类型（月）
	private String type;						//借款类型
	private String payType;						//还款方式
	private String desc;						//借款描述
	private long condition;						//投资条件
	private String channelImgUrl;				//渠道图标地址
	private String actImageUrl;					//投资活动图
	private String actDesc;						//投资活动描述
	private String lockTime;					//锁定期-暂不使用
	
}
