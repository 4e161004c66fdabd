/*
 * Serializable profile of the signed-in user, holding identity strings, verification flags,
 * balance strings and a list of UserFinance accounts. Account lookups scan financeList and split
 * it by whether the channel id is "kcbpay" and by UserFinance.isRestricted. financeValid is a
 * separate snapshot that setValidFinances rebuilds on demand, so it goes stale if financeList is
 * replaced or edited without calling that method again.
 */
package com.nornenex.ezhouxing.bean;

import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息Bean类
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = getSerialId();
    /**
     * Returns the serial version UID that ObjectStreamClass reports for this class. Other bean
     * classes copy this value as their own.
     */
    public static long getSerialId() {
        ObjectStreamClass oc = ObjectStreamClass.lookup(UserInfo.class);
        return oc.getSerialVersionUID();
    }
    /**
     * Key name strings. This class does not use them itself, so they only name the keys for code
     * elsewhere.
     */
    public static final String ID = "id";                   //用户ID
    public static final String ID_NO = "idno";
    public static final String _ID_NO = "_idno";
    public static final String MOBILE = "mobile";           //银行预留手机号
    public static final String _MOBILE = "_mobile";
    public static final String NAME = "username";           //用户名
    public static final String VALID = "valid";             //用户状态
    public static final String REAL_NAME = "realname";      //用户真实姓名
    public static final String REAL_NAME_AUTH = "realauth"; //用户是否通过实名认证
    public static final String MOBILE_AUTH = "mobileauth";  //用户是否通过手机认证
    public static final String EMAIL_AUTH = "emailauth";    //用户是否通过邮件认证
    public static final String EMAIL = "email";             //用户邮件地址
    public static final String PROFILE = "headurl";         //用户头像
    public static final String GRADE = "grade";             //用户等级
    public static final String PAY_CHANNEL = "paychannel";  //支付渠道Id
    public static final String GESTURE_PWD = "gesticulation";  //手势密码开关
    public static final String TENDER_TOTAL = "tender_total";  //已投资总金额

    /**
     * Most string fields start as "" so they can be shown without null checks. tenderTotal,
     * vipInfo and both finance lists are exceptions and start null.
     */
    public String userId = "";
    public String userIdNo = "";
    public String userIdNoFull = "";
    public String userMobile = "";
    public String userName = "";
    public String userRealName = "";
    public String tenderTotal;
    public boolean userRealStatus = false;
    public boolean userPhoneStatus = false;
    public boolean userEmailStatus = false;
    public boolean valid = false;
    public String grade = "";
    public String userImage = "";
    public String userEmail = "";
    public String userPhone = "";
    public String amountUse = "";
    public String amountTotal = "";
    public String amountFreeze = "";
    public String amountRetrieve = "";
    public String payChannel = "";
    public String userGesturePwd = ""; //是否开启手势密码

    public VipInfo vipInfo;
    public List<UserFinance> financeList;
    /**
     * Filled only by setValidFinances and otherwise left null.
     */
    public List<UserFinance> financeValid;

    /**
     * 获取投资总金额（累计投资）
     */
    public double getTenderTotal() {
        // Parses the stored string each call. A never-set tenderTotal throws NullPointerException,
        // and non-numeric text throws NumberFormatException, for example "1200.50" gives 1200.5.
        return Double.valueOf(tenderTotal);
    }

    public UserInfo() {

    }

    public UserInfo(String mAmount) {
        // The chained assignment gives all four balance strings the same value, so the total,
        // usable, frozen and retrieve amounts all start equal.
        amountTotal = amountUse = amountFreeze = amountRetrieve = mAmount;
    }

    public UserFinance getAccount(String accountId) {
        // Linear scan that returns the first account whose channel id equals accountId, so with
        // duplicate ids later entries are never found. A null or empty list returns null, and a
        // null accountId throws once there is an entry to compare.
        if (null != financeList && !financeList.isEmpty()) {
            for (UserFinance f : financeList) {
                if (accountId.equals(f.getChannelId())) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * 获取快充宝所有/可用账户信息
     *
     * @param isValid true表示获取可用账户，false表示获取所有账户信息
     * @return 账户信息list，若账户列表为空，则返回null
     */
    public List<UserFinance> getKcbFinances(boolean isValid) {
        List<UserFinance> finances = null;
        // A null or empty financeList gives null, but a non-empty list with no "kcbpay" accounts
        // gives an empty list, so callers must handle both results.
        if (null != financeList && !financeList.isEmpty()) {
            finances = new ArrayList<UserFinance>();
            if (isValid) {
                for (UserFinance f : financeList) {
                    // With isValid true, only "kcbpay" accounts whose channel status is "1" are
                    // kept, in list order.
                    if ("kcbpay".equals(f.getChannelId()) &&
                            !f.isRestricted()) {
                        finances.add(f);
                    }
                }
            } else {
                for (UserFinance f : financeList) {
                    if ("kcbpay".equals(f.getChannelId())) {
                        finances.add(f);
                    }
                }
            }
        }
        return finances;
    }

    /**
     * 获取第三方账户所有/可用账户信息
     *
     * @param isValid true表示获取有效账户，false表示获取所有第三方账户
     * @return 账户信息list，若账户列表为空，则返回null
     */
    public List<UserFinance> getThirdPartFinances(boolean isValid) {
        List<UserFinance> finances = null;
        // Same null-versus-empty contract as getKcbFinances. Together the two unfiltered results
        // split financeList into "kcbpay" accounts and all others.
        if (null != financeList && !financeList.isEmpty()) {
            finances = new ArrayList<UserFinance>();
            if (isValid) {
                for (UserFinance f : financeList) {
                    // An account with a null channel id fails the "kcbpay" comparison and so
                    // counts as third-party here.
                    if (!"kcbpay".equals(f.getChannelId()) &&
                            !f.isRestricted()) {
                        finances.add(f);
                    }
                }
            } else {
                for (UserFinance f : financeList) {
                    if (!"kcbpay".equals(f.getChannelId())) {
                        finances.add(f);
                    }
                }
            }
        }
        return finances;
    }

    public void setValidFinances() {
        // When financeList is null or empty, financeValid is not touched and keeps whatever it
        // held before, rather than being cleared.
        if (null != financeList && !financeList.isEmpty()) {
            // Builds a new list each call, so earlier references to financeValid keep the old
            // contents.
            financeValid = new ArrayList<>();
            for (UserFinance f : financeList) {
                if (!f.isRestricted()) {
                    financeValid.add(f);
                }
            }
        }
    }

}
