/*
 * One funding account or payment channel for a user, combining bank card details, channel identity
 * and icon URLs, and balances held as doubles. isRestricted turns the string channel status into a
 * usable or blocked flag, and UserInfo uses it to filter its account lists. isSelected is public
 * mutable state kept alongside the data for callers to toggle.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;

public class UserFinance implements Serializable {

    private static final long serialVersionUID = getSerialId();
    /**
     * Key name strings. Nothing in this class reads them, so any mapping from these keys onto the
     * fields happens outside this class.
     */
    public static final String CARD_ID = "cardid";          //银行卡号
    public static final String _CARD_ID = "_Cardid";        //银行卡号
    public static final String CARD_BANK = "cardbank";      //银行名称
    public static final String CARD_STATUS = "cardstatus";  //银行卡状态
    public static final String TOTAL = "total";             //金额总额
    public static final String AVAIL = "avail";             //可用
    public static final String FREEZE = "freeze";           //冻结
    public static final String RECEIVABLE = "receivable";   //资金待收
    public static final String CH_VALID = "chvalid";        //渠道状态
    public static final String CHAN_ID = "chid";            //渠道ID
    public static final String CHAN_NAME = "chname";        //渠道名称
    public static final String CHAN_IMG = "chimgurl";       //渠道图标
    public static final String CHAN_IMG_S = "chimgurl_s";   //渠道图标（小尺寸）
    public static final String FRIEND_SHIP = "friendship";

    /**
     * Returns UserInfo's serial version UID, which this class uses as its own.
     */
    public static long getSerialId() {
        ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
        return oc.getSerialVersionUID();
    }

    private String mCardId;         //银行卡卡号
    private String mCardIdFull;     //完整银行卡卡号
    private String mCardBank;       //银行全称
    private String mCardStatus;     //银行状态
    private String mChValid;        //渠道状态
    private String mChannelId;      //渠道Id
    private String mChannelName;    //渠道名称
    private String mChannelImg;     //渠道图标地址
    private String mChannelImgSmall;//渠道小图标地址
    /**
     * Balances are doubles, unlike the string amounts in Borrow, so they carry binary
     * floating-point rounding, and the default is 0.0 when a setter is never called.
     */
    private double mFreeze;         //冻结金额
    private double mTotal;          //账户总金额
    private double mAvail;          //账户可用金额
    private double mReceivable;     //待收（冻结）金额
    private String mCashFee;        //提现费用
    private String mCashAlert;      //提现警告

    public String getCardId() {
        return mCardId;
    }
    public String getCardIdFull() {
        return mCardIdFull;
    }
    public String getCardBank() {
        return mCardBank;
    }
    public String getCardStatus() {
        return mCardStatus;
    }
    public double getAvail() {
        return mAvail;
    }
    public double getFreeze() {
        return mFreeze;
    }
    public double getReceivable() {
        return mReceivable;
    }
    public double getTotal() {
        return mTotal;
    }
    public String getChannelId() {
        return mChannelId;
    }
    public String getChannelImg() {
        return mChannelImg;
    }
    public String getChannelImgSmall() {
        return mChannelImgSmall;
    }
    public String getChannelName() {
        return mChannelName;
    }
    public String getChValid() {
        return mChValid;
    }

    public String getCashFee() {
        return mCashFee;
    }
    public String getCashAlert() {
        return mCashAlert;
    }

    public void setCardId(String mCardId) {
        this.mCardId = mCardId;
    }
    public void setCardIdFull(String mCardIdFull) {
        this.mCardIdFull = mCardIdFull;
    }
    public void setCardBank(String mBankFull) {
        this.mCardBank = mBankFull;
    }
    public void setCardStatus(String mCardStatus) {
        this.mCardStatus = mCardStatus;
    }
    public void setChValid(String mChValid) {
        this.mChValid = mChValid;
    }
    /**
     * Each balance setter stores its value as given. Total is not recomputed from avail, freeze or
     * receivable, so keeping them consistent is the caller's job.
     */
    public void setTotal(double mTotalMoney) {
        this.mTotal = mTotalMoney;
    }
    public void setAvail(double mAvailMoney) {
        this.mAvail = mAvailMoney;
    }
    public void setFreeze(double mFreezeMoney) {
        this.mFreeze = mFreezeMoney;
    }
    public void setReceivable(double mReceivableMoney) {
        this.mReceivable = mReceivableMoney;
    }
    public void setChannelId(String mChannelId) {
        this.mChannelId = mChannelId;
    }
    public void setChannelImg(String mChannelImg) {
        this.mChannelImg = mChannelImg;
    }
    public void setChannelImgSmall(String mChannelImgSmall) {
        this.mChannelImgSmall = mChannelImgSmall;
    }
    public void setChannelName(String mChannelName) {
        this.mChannelName = mChannelName;
    }

    public void setCashFee(String mCashFee) {
        this.mCashFee = mCashFee;
    }
    public void setCashAlert(String mCashAlert) {
        this.mCashAlert = mCashAlert;
    }

    /**
     * Selection flag that starts false. No method here reads or changes it, and it is serialized
     * along with the account data.
     */
    public boolean isSelected = false;

    public boolean isRestricted() {
        // Only a channel status exactly equal to "1" counts as usable. A null, empty or any other
        // status, including "01" or " 1", marks the account restricted.
        return !"1".equals(mChValid);
    }

}
