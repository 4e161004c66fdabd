/*
 * Wraps the user-account endpoints of the server. Each public method builds its request parameters
 * and sends them through post with a ResultHandler subclass. That handler decodes the reply and
 * turns it into exactly one onSuccess or onFailure call on the given HttpCallback. The shared
 * state is the token and currentUser: login sets both, and later calls read or patch them, so
 * token-based calls send whatever the last successful login stored, which is null before any
 * login. State changes made inside parse happen before the callback runs. ReloadingHandler chains
 * a re-login after calls that change the account on the server, and static helpers keep gesture
 * flags in DataStore.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.bean.CategoryNode;
import com.nornenex.ezhouxing.bean.FinanceItem;
import com.nornenex.ezhouxing.bean.PayItem;
import com.nornenex.ezhouxing.bean.ReceivePayment;
import com.nornenex.ezhouxing.bean.SiteMessage;
import com.nornenex.ezhouxing.bean.RecordTriple;
import com.nornenex.ezhouxing.bean.Reward;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.bean.VipInfo;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.net.LoggingHttpHandler;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.a_2;
import org.kymjs.kjframe.http.l;
import org.kymjs.kjframe.http.o;

/**
 * 用户会话及账户相关接口
 */
public class UserAccountManager extends BaseApi {
    /**
     * Created by getInstance; isLoggedIn reads it directly, so it reports false until getInstance
     * has run.
     */
    private static UserAccountManager instance;

    /** Returned by a parser when the page holds no rows; the handler turns it into failure "-2". */
    private static final Object NO_DATA = new Object();

    /**
     * In this class only login's parse writes it; tokenParams sends it with every authenticated
     * call.
     */
    public String token;
    /**
     * login replaces it as a whole; changeEmail, uploadAvatar, setDefaultPayChannel,
     * refreshVipInfo, loadFeeInfo and updateFinances patch it in place.
     */
    private UserInfo currentUser;

    public UserAccountManager(Context context) {
        super(context);
    }

    /**
     * Double-checked creation: the context from the first call goes to BaseApi, and contexts
     * passed on later calls are never used.
     */
    public static UserAccountManager getInstance(Context context) {
        if (null == instance) {
            synchronized (UserAccountManager.class) {
                if (null == instance) {
                    instance = new UserAccountManager(context);
                }
            }
        }
        return instance;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserInfo user) {
        this.currentUser = user;
    }

    /**
     * Needs an instance, a current user and a non-empty token; the context argument is not read.
     * Example: after a failed first login, currentUser is still null, so this returns false.
     */
    public static boolean isLoggedIn(Context context) {
        return null != instance && null != instance.currentUser && !TextUtils.isEmpty(instance.token);
    }

    // 手势密码开关及是否已设置，保存在本机
    public static boolean isGestureLockEnabled(Context context) {
        // Only the stored text "1" counts as enabled; a missing value or "0" reads as off. The key
        // is prefixed with GlobalConfig.sessionId, so the flag is kept per that id.
        return "1".equals(DataStore.getInternalData(context, GlobalConfig.sessionId + "gesture_lock_"));
    }

    /**
     * Stores the flag text as given; pass "1" to enable, since any other text reads as off.
     */
    public static void setGestureLockEnabled(Context context, String flag) {
        DataStore.setInternalData(context, GlobalConfig.sessionId + "gesture_lock_", flag);
    }

    /**
     * Same rule as the lock flag: only the stored text "1" means a gesture password has been set.
     */
    public static boolean isGesturePwdSet(Context context) {
        return "1".equals(DataStore.getInternalData(context, GlobalConfig.sessionId + "gesture_set_"));
    }

    public static void setGesturePwdSet(Context context, String flag) {
        DataStore.setInternalData(context, GlobalConfig.sessionId + "gesture_set_", flag);
    }

    /**
     * Decodes the response; code "0" hands the response to parse and its result to onSuccess,
     * any other code fails with the server's desc.
     */
    private class ResultHandler extends LoggingHttpHandler {
        /**
         * May be null; then both outcomes are dropped, but side effects in parse, such as storing
         * the token, still happen.
         */
        private final HttpCallback callback;

        ResultHandler(HttpCallback callback) {
            this.callback = callback;
        }

        /** The result handed to onSuccess; by default an empty text. */
        Object parse(JSONObject res) throws JSONException {
            // Default for calls with no payload, so code "0" ends as onSuccess("").
            return "";
        }

        /**
         * Every failure funnels through here, including the ones raised by onResponse below. The
         * error number reaches the callback as text; for example, -2 becomes "-2".
         */
        @Override
        public void a(int errorNo, String strMsg) {
            super.a(errorNo, strMsg);
            if (null != callback) {
                callback.onFailure(errorNo + "", strMsg);
            }
        }

        @Override
        public void onResponse(String responseAll) {
            super.onResponse(responseAll);
            Object data;
            // The raw body is decrypted with ResponseDecoder before it is read as JSON, and parse
            // runs only after the code check passes.
            try {
                JSONObject responseObj = new JSONObject(ResponseDecoder.decryptResponse(responseAll));
                String code = responseObj.getString("code");
                // The code is compared ignoring case. Example: {"code":"3","desc":"..."} fails as
                // -1 with that desc, and parse never runs, so a rejected call changes no state.
                if (!code.equalsIgnoreCase("0")) {
                    a(-1, responseObj.getString("desc"));
                    return;
                }
                data = parse(responseObj);
            } catch (JSONException e) {
                e.printStackTrace();
                a(-1, "系统错误，请稍后再试！");
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                a(-1, "系统错误，请稍后再试！");
                return;
            }
            // Compared by identity, so only the NO_DATA object itself turns into -2; an empty list
            // or a null result still goes to onSuccess.
            if (data == NO_DATA) {
                a(-2, "没有更多数据了！");
            } else {
                // Runs outside the try, so an exception thrown by the callback's onSuccess is not
                // turned into an onFailure call.
                deliver(data);
            }
        }

        /**
         * Override point: ReloadingHandler holds the result back here until its re-login finishes.
         */
        void deliver(Object data) {
            if (null != callback) {
                callback.onSuccess(data);
            }
        }
    }

    /**
     * For calls that change the user on the server: logs in again with the saved account
     * (autoLogin), so the current user matches the server, then hands the result on.
     */
    private class ReloadingHandler extends ResultHandler {
        ReloadingHandler(HttpCallback callback) {
            super(callback);
        }

        @Override
        void deliver(final Object data) {
            // The re-login refreshes token and currentUser through login's parse before the first
            // result is passed on. Both of its outcomes deliver the same data, so once the first
            // call succeeded, the caller always sees success. If autoLogin finds no saved account,
            // delivery happens when its failure is posted to the main looper.
            autoLogin(context, new HttpCallback() {
                @Override
                public void onSuccess(Object user) {
                    ReloadingHandler.super.deliver(data);
                }

                @Override
                public void onFailure(String code, String message) {
                    ReloadingHandler.super.deliver(data);
                }
            });
        }
    }

    /**
     * Each call builds a fresh config and client. The params are passed through
     * ApiConfig.encodeRequest, and the handler goes along so that its onResponse or a produces the
     * callback. The URL is printed to standard output before sending.
     */
    private void post(String url, o params, ResultHandler handler) {
        final l config = new l();
        config.f = 0;

        final a_2 kjh = new a_2(config);
        System.out.println("Request.start:" + url);
        kjh.b(url, ApiConfig.encodeRequest(params), handler);
    }

    /**
     * Base of every authenticated request; before any login the token field is still null.
     */
    private o tokenParams() {
        o params = new o();
        params.a("token", token);
        return params;
    }

    /**
     * Page size is fixed at 10; for example, offset 20 sends start=20 and limit=10.
     */
    private o pageParams(int offset) {
        o params = tokenParams();
        params.a("start", String.valueOf(offset));
        params.a("limit", "10");
        return params;
    }

    /**
     * Accepts "1" or "true" in any case; for example, "TRUE" gives true, while "0", "false", other
     * text and null give false.
     */
    private static boolean isTrue(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    /**
     * Every key is read with a getter that throws on absence. Any missing field therefore fails
     * the whole response as a system error, never as a partial user.
     */
    private UserInfo parseUser(JSONObject jo) throws JSONException {
        UserInfo user = new UserInfo();
        user.userId = jo.getString(UserInfo.ID);
        user.userIdNo = jo.getString(UserInfo.ID_NO);
        user.userIdNoFull = jo.getString(UserInfo._ID_NO);
        user.userPhone = jo.getString(UserInfo.MOBILE);
        user.userMobile = jo.getString(UserInfo._MOBILE);
        user.userName = jo.getString(UserInfo.NAME);
        user.valid = isTrue(jo.getString(UserInfo.VALID));
        user.userRealName = jo.getString(UserInfo.REAL_NAME);
        user.userRealStatus = isTrue(jo.getString(UserInfo.REAL_NAME_AUTH));
        user.userPhoneStatus = isTrue(jo.getString(UserInfo.MOBILE_AUTH));
        user.userEmailStatus = isTrue(jo.getString(UserInfo.EMAIL_AUTH));
        user.userEmail = jo.getString(UserInfo.EMAIL);
        user.userImage = jo.getString(UserInfo.PROFILE);
        user.grade = jo.getString(UserInfo.GRADE);
        user.payChannel = jo.getString(UserInfo.PAY_CHANNEL);
        user.userGesturePwd = jo.getString(UserInfo.GESTURE_PWD);
        user.tenderTotal = jo.getString(UserInfo.TENDER_TOTAL);
        user.vipInfo = parseVipInfo(jo.getJSONObject(VipInfo.TAG));
        user.financeList = parseFinances(jo.getJSONArray("finances"));
        // Called only after financeList is assigned; updateFinances keeps the same order when it
        // swaps the list.
        user.setValidFinances();
        return user;
    }

    /**
     * Numeric fields go through getDouble, which accepts JSON numbers or numeric strings. The
     * friendship pair sits in a nested object that must be present.
     */
    private VipInfo parseVipInfo(JSONObject jo) throws JSONException {
        VipInfo vip = new VipInfo();
        vip.setVipFlag(jo.getString(VipInfo.IS_VIP));
        vip.setApplyFlag(jo.getString(VipInfo.IS_APPLY));
        vip.setVipPic(jo.getString(VipInfo.PIC));
        vip.setVipName(jo.getString(VipInfo.NAME));
        vip.setVipTender(jo.getDouble(VipInfo.TENDER_VIP));
        vip.setRewardVip(jo.getDouble(VipInfo.REWARD_VIP));
        vip.setAnnualVip(jo.getDouble(VipInfo.ANNUAL_VIP));
        vip.setVipId(jo.getString(VipInfo.ID));
        vip.setVipIdNext(jo.getString(VipInfo.UP_ID));
        vip.setVipMoneyNext(jo.getString(VipInfo.UP_MONEY));
        vip.setRewardMonth(jo.getDouble(VipInfo.REWARD_MONTH));
        vip.setAnnual(jo.getDouble(VipInfo.ANNUAL));
        vip.setAnnualMonth(jo.getDouble(VipInfo.ANNUAL_MONTH));
        vip.setReward(jo.getDouble(VipInfo.REWARD));
        JSONObject ship = jo.getJSONObject(VipInfo.FRIEND_SHIP);
        vip.setShipReward(ship.getString(VipInfo.TYPE_NOW));
        vip.setShipAnnual(ship.getString(VipInfo.TYPE_ANNUAL));
        vip.setVipRule(jo.getDouble(VipInfo.RULE));
        vip.setVipRights(jo.getString(VipInfo.VIP_RIGHTS));
        return vip;
    }

    /**
     * Builds one UserFinance per element in server order; an empty array gives an empty list.
     */
    private List<UserFinance> parseFinances(JSONArray array) throws JSONException {
        List<UserFinance> finances = new ArrayList<UserFinance>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jo = array.getJSONObject(i);
            UserFinance finance = new UserFinance();
            finance.setCardId(jo.getString(UserFinance.CARD_ID));
            finance.setCardIdFull(jo.getString(UserFinance._CARD_ID));
            finance.setCardBank(jo.getString(UserFinance.CARD_BANK));
            finance.setCardStatus(jo.getString(UserFinance.CARD_STATUS));
            finance.setTotal(jo.getDouble(UserFinance.TOTAL));
            finance.setAvail(jo.getDouble(UserFinance.AVAIL));
            finance.setFreeze(jo.getDouble(UserFinance.FREEZE));
            finance.setReceivable(jo.getDouble(UserFinance.RECEIVABLE));
            finance.setChValid(jo.getString(UserFinance.CH_VALID));
            finance.setChannelId(jo.getString(UserFinance.CHAN_ID));
            finance.setChannelName(jo.getString(UserFinance.CHAN_NAME));
            finance.setChannelImg(jo.getString(UserFinance.CHAN_IMG));
            finance.setChannelImgSmall(jo.getString(UserFinance.CHAN_IMG_S));
            finances.add(finance);
        }
        return finances;
    }

    private List<CategoryNode> parseCategories(JSONArray array) throws JSONException {
        List<CategoryNode> list = new ArrayList<CategoryNode>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jo = array.getJSONObject(i);
            CategoryNode node = new CategoryNode();
            node.setLabel(jo.getString("title"));
            node.setValue(jo.getString("value"));
            list.add(node);
        }
        return list;
    }

    /**
     * Only fee is optional: optString yields an empty string when it is absent, while any other
     * missing key throws.
     */
    private List<PayItem> parsePayItems(JSONArray array) throws JSONException {
        List<PayItem> list = new ArrayList<PayItem>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jo = array.getJSONObject(i);
            PayItem item = new PayItem();
            item.amount = jo.getString("amount");
            item.time = jo.getString("time");
            item.channel = jo.getString("chname");
            item.result = jo.getString("result");
            item.feeInfo = jo.optString("fee");
            list.add(item);
        }
        return list;
    }

    /**
     * 更新用户账户金额（投资详情接口返回的账户列表）
     */
    public void updateFinances(JSONObject res) throws JSONException {
        // With no current user this returns without reading res, so a reply lacking "finances"
        // does not throw in that case.
        if (null != currentUser) {
            currentUser.financeList = parseFinances(res.getJSONArray("finances"));
            currentUser.setValidFinances();
        }
    }

    /**
     * Shared by loadInvestDetail and loadRewardList; all five fields are required.
     */
    public Reward parseReward(JSONObject jo) throws JSONException {
        Reward reward = new Reward();
        reward.setId(jo.getString("id"));
        reward.setTitle(jo.getString("title"));
        reward.setMoney(jo.getString("money"));
        reward.setAcquire(jo.getString("acquire"));
        reward.setExpire(jo.getString("expire"));
        return reward;
    }

    /**
     * 登录：password 或 gesture 二选一
     */
    public void login(String account, String password, String gesture, final HttpCallback callback) {
        final o params = new o();
        params.a("username", account);
        if (null != gesture) {
            params.a("gesture", gesture);
        } else {
            params.a("password", password);
        }

        post(ApiConfig.loginUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // parseUser runs before the token is read, so if either user or token is missing,
                // the exception leaves the old token and currentUser untouched.
                UserInfo user = parseUser(res.getJSONObject("user"));
                token = res.getString("token");
                currentUser = user;
                // Resetting the log-out flag to "0" lets autoLogin use the saved account again,
                // since it refuses while the flag is "1".
                DataStore.setInternalData(context, GlobalConfig.sessionId + "user_log_out_", "0");
                return user;
            }
        });
    }

    /**
     * 用保存的账号重新登录，刷新当前用户；用户已退出登录或没有保存的账号时失败
     */
    public void autoLogin(Context context, final HttpCallback callback) {
        // Reads the saved account, password and log-out flag under sessionId-prefixed keys; on
        // success the callback gets a fresh UserInfo, as with login.
        String account = DataStore.getInternalData(context, GlobalConfig.sessionId + "user_account_");
        String password = DataStore.getInternalData(context, GlobalConfig.sessionId + "user_password_");
        String loggedOut = DataStore.getInternalData(context, GlobalConfig.sessionId + "user_log_out_");
        // Fails when the flag is "1" even if credentials are saved, and also when either
        // credential is empty. The failure is posted to the main looper, so the callback never
        // runs inside this call, matching the asynchronous network path.
        if ("1".equals(loggedOut) || TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onFailure("-1", "请先登录");
                    }
                }
            });
            return;
        }
        // Always a password login; no saved gesture is used here.
        login(account, password, null, callback);
    }

    public void register(String account, String phone, String password, String email, String smsCode,
                         String inviteCode, final HttpCallback callback) {
        final o params = new o();
        params.a("username", account);
        params.a("mobile", phone);
        params.a("password", password);
        params.a("email", email);
        params.a("code", smsCode);
        params.a("invitecode", inviteCode);
        // Success carries an empty string, and token and currentUser stay as they were.
        post(ApiConfig.registerUrl, params, new ResultHandler(callback));
    }

    public void requestSmsCode(String phone, final HttpCallback callback) {
        final o params = new o();
        params.a("mobile", phone);
        // Sends only the mobile number, without a token.
        post(ApiConfig.smsCodeUrl, params, new ResultHandler(callback));
    }

    public void sendResetCode(String userName, String phone, final HttpCallback callback) {
        final o params = new o();
        params.a("username", userName);
        params.a("mobile", phone);
        // None of the three password-reset calls sends a token; resetPassword sends only the name
        // and the new password, without the code.
        post(ApiConfig.forgetCodeUrl, params, new ResultHandler(callback));
    }

    /**
     * 忘记密码：校验验证码
     */
    public void checkResetCode(String userName, String phone, String code, final HttpCallback callback) {
        final o params = new o();
        params.a("username", userName);
        params.a("mobile", phone);
        params.a("code", code);
        post(ApiConfig.checkForgetCodeUrl, params, new ResultHandler(callback));
    }

    /**
     * 忘记密码：设置新密码
     */
    public void resetPassword(String userName, String newPwd, final HttpCallback callback) {
        final o params = new o();
        params.a("username", userName);
        params.a("password", newPwd);
        post(ApiConfig.forgetResetUrl, params, new ResultHandler(callback));
    }

    /**
     * 登录后修改登录密码
     */
    public void changePassword(final String newPwd, String smsCode, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("password", newPwd);
        params.a("code", smsCode);
        post(ApiConfig.changePasswordUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) {
                // a saved password is what autoLogin logs in with
                String key = GlobalConfig.sessionId + "user_password_";
                // Only an already saved password is replaced; with none saved, nothing is written
                // and autoLogin keeps failing as before.
                if (!TextUtils.isEmpty(DataStore.getInternalData(context, key))) {
                    DataStore.setInternalData(context, key, newPwd);
                }
                return "";
            }
        });
    }

    public void setGesturePwd(String gesture, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("gesture", gesture);
        // Server call only; the local gesture_set_ flag changes only through setGesturePwdSet.
        post(ApiConfig.setGestureUrl, params, new ResultHandler(callback));
    }

    public void verifyRealName(String idCardNo, String realName, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("idno", idCardNo);
        params.a("realname", realName);
        // The local real-name status is not refreshed here; it changes only when a later login or
        // autoLogin replaces currentUser.
        post(ApiConfig.realNameUrl, params, new ResultHandler(callback));
    }

    public void changeEmail(final String newEmail, String smsCode, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("email", newEmail);
        params.a("code", smsCode);
        post(ApiConfig.changeEmailUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) {
                if (null != currentUser) {
                    // The new address is written locally only after the server returned code "0";
                    // with no current user, only the server side changes.
                    currentUser.userEmail = newEmail;
                }
                return "";
            }
        });
    }

    /**
     * 上传头像，PNG 数据以 Base64 文本发送
     */
    public void uploadAvatar(byte[] png, final HttpCallback callback) {
        final o params = tokenParams();
        // NO_WRAP keeps the Base64 text free of line breaks.
        params.a("image", Base64.encodeToString(png, Base64.NO_WRAP));
        post(ApiConfig.headImageUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // The profile URL from the reply replaces the local image and is also the value
                // onSuccess receives.
                String headUrl = res.getString(UserInfo.PROFILE);
                if (null != currentUser) {
                    currentUser.userImage = headUrl;
                }
                return headUrl;
            }
        });
    }

    /**
     * 设置默认支付渠道
     */
    public void setDefaultPayChannel(final String chid, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("chid", chid);
        post(ApiConfig.payChannelUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) {
                if (null != currentUser) {
                    // chid is stored as payChannel without re-reading the user, so the local value
                    // is exactly what was sent.
                    currentUser.payChannel = chid;
                }
                return "";
            }
        });
    }

    /**
     * 解绑渠道的银行卡
     */
    public void unbindChannel(String chid, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("chid", chid);
        // ReloadingHandler re-logs in so the finance list is reloaded. The callback gets an empty
        // string after that re-login, whether or not it worked.
        post(ApiConfig.unbindBankCardUrl, params, new ReloadingHandler(callback));
    }

    public void generateInviteCode(final HttpCallback callback) {
        post(ApiConfig.inviteCodeUrl, tokenParams(), new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // The code comes back as the result text and is not stored on the user.
                return res.getString("invitecode");
            }
        });
    }

    /**
     * 申请尊享用户
     */
    public void applyVip(String smsCode, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("code", smsCode);
        post(ApiConfig.userApplyVipUrl, params, new ReloadingHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // The server's msg is held until the re-login replaces currentUser, vipInfo
                // included, and only then reaches the callback.
                return res.getString("msg");
            }
        });
    }

    public void refreshVipInfo(final HttpCallback callback) {
        post(ApiConfig.getVipRewardUrl, tokenParams(), new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // Replaces the whole vipInfo object; the same object is returned, so the callback
                // and currentUser share it.
                VipInfo vip = parseVipInfo(res.getJSONObject(VipInfo.TAG));
                if (null != currentUser) {
                    currentUser.vipInfo = vip;
                }
                return vip;
            }
        });
    }

    /**
     * 提现费用，写入当前用户的账户
     */
    public void loadFeeInfo(final HttpCallback callback) {
        post(ApiConfig.feeUrl, tokenParams(), new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                JSONArray fees = res.getJSONArray("fees");
                for (int i = 0; i < fees.length(); ++i) {
                    JSONObject fee = fees.getJSONObject(i);
                    // Each fee row is matched to an account by chid, and rows with no matching
                    // account are skipped. currentUser is not null-checked, so with no user
                    // onResponse reports a system error. Accounts updated before a later
                    // JSONException keep their new values.
                    UserFinance finance = currentUser.getAccount(fee.getString("chid"));
                    if (null != finance) {
                        finance.setCashFee(fee.getString("cashfee"));
                        finance.setCashAlert(fee.getString("cashalert"));
                    }
                }
                return "";
            }
        });
    }

    public void loadRechargeRecords(int offset, String chid, final HttpCallback<List<PayItem>> callback) {
        final o params = pageParams(offset);
        params.a("chid", chid);
        // An empty page arrives as an empty list on onSuccess, unlike loadInvestList, which fails
        // with "-2".
        post(ApiConfig.rechargeListUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                return parsePayItems(res.getJSONArray("list"));
            }
        });
    }

    public void loadWithdrawRecords(int offset, String chid, final HttpCallback<List<PayItem>> callback) {
        final o params = pageParams(offset);
        params.a("chid", chid);
        // Same shape as the recharge list, against the withdraw endpoint.
        post(ApiConfig.withdrawListUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                return parsePayItems(res.getJSONArray("list"));
            }
        });
    }

    private void loadCategoryList(String url, final HttpCallback<List<CategoryNode>> callback) {
        // All three category endpoints share one reply shape: title/value pairs in an array under
        // "categorys".
        post(url, tokenParams(), new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                return parseCategories(res.getJSONArray("categorys"));
            }
        });
    }

    /**
     * 投资记录分类
     */
    public void loadCategories(final HttpCallback<List<CategoryNode>> callback) {
        loadCategoryList(ApiConfig.userInvestUrl, callback);
    }

    /**
     * 奖励分类
     */
    public void loadRewardCategories(final HttpCallback<List<CategoryNode>> callback) {
        loadCategoryList(ApiConfig.rewardUrl, callback);
    }

    /**
     * 站内信分类
     */
    public void loadMessageCategories(final HttpCallback<List<CategoryNode>> callback) {
        loadCategoryList(ApiConfig.messageUrl, callback);
    }

    /**
     * 投资记录，没有数据时以 "-2" 失败
     */
    public void loadInvestList(int offset, String category, final HttpCallback<List<FinanceItem>> callback) {
        final o params = pageParams(offset);
        params.a("category", category);
        post(ApiConfig.investListUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                JSONArray array = res.getJSONArray("list");
                // An empty page returns NO_DATA. Example: a reply with "list":[] ends as
                // onFailure("-2", ...) rather than an empty list.
                if (array.length() < 1) {
                    return NO_DATA;
                }
                List<FinanceItem> list = new ArrayList<FinanceItem>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jo = array.getJSONObject(i);
                    FinanceItem item = new FinanceItem();
                    item.id = jo.getString("id");
                    item.title = jo.getString("title");
                    item.amount = jo.getString("amount");
                    item.time = jo.getString("time");
                    item.receivable = jo.getString("receivable");
                    list.add(item);
                }
                return list;
            }
        });
    }

    /**
     * 投资详情及一页收款明细
     */
    public void loadInvestDetail(int offset, final String investId, final HttpCallback<FinanceItem> callback) {
        final o params = pageParams(offset);
        params.a("id", investId);
        post(ApiConfig.userInvestInfoUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // isNull is true both for a missing key and an explicit null; then onSuccess
                // receives null rather than a failure.
                if (res.isNull("invest")) {
                    return null;
                }
                JSONObject jo = res.getJSONObject("invest");
                FinanceItem item = new FinanceItem();
                // The id comes from the request argument, not the reply.
                item.id = investId;
                item.product = BorrowApi.parseBorrow(jo.getJSONObject("borrow"));
                item.investMoney = jo.getString("investmoney");
                item.investTime = jo.getString("investtime");
                item.statusText = jo.getString("statustext");
                item.pendingMoney = jo.getString("pendingmoney");
                // reward is optional, while payments must be present; the payment page follows
                // offset with limit 10.
                if (!jo.isNull("reward")) {
                    item.reward = parseReward(jo.getJSONObject("reward"));
                }
                item.incomeMoney = jo.getString("incomemoney");
                item.incomeTotal = jo.getString("incometotal");
                item.payments = new ArrayList<ReceivePayment>();
                JSONArray payments = jo.getJSONArray("payments");
                for (int i = 0; i < payments.length(); ++i) {
                    JSONObject p = payments.getJSONObject(i);
                    ReceivePayment payment = new ReceivePayment();
                    payment.id = p.getString("id");
                    payment.amount = p.getString("amount");
                    payment.time = p.getString("time");
                    payment.status = p.getString("status");
                    item.payments.add(payment);
                }
                return item;
            }
        });
    }

    public void loadMessages(int offset, String category, final HttpCallback<List<SiteMessage>> callback) {
        final o params = pageParams(offset);
        params.a("category", category);
        post(ApiConfig.messageListUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                JSONArray array = res.getJSONArray("list");
                List<SiteMessage> list = new ArrayList<SiteMessage>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jo = array.getJSONObject(i);
                    SiteMessage message = new SiteMessage();
                    message.id = jo.getString("id");
                    message.category = jo.getString("category");
                    message.title = jo.getString("title");
                    message.content = jo.getString("content");
                    message.time = jo.getString("time");
                    // Only the text "1" marks a message as read; unlike isTrue, "true" counts as
                    // unread here.
                    message.read = "1".equals(jo.getString("read"));
                    list.add(message);
                }
                return list;
            }
        });
    }

    /**
     * 标记已读或删除，为 null 的参数不发送
     */
    public void updateMessage(String msgId, String readFlag, String deleteFlag, final HttpCallback callback) {
        final o params = tokenParams();
        // The id is always sent; read and delete are added only when non-null, so either can be
        // changed alone.
        params.a("id", msgId);
        if (null != readFlag) {
            params.a("read", readFlag);
        }
        if (null != deleteFlag) {
            params.a("delete", deleteFlag);
        }
        post(ApiConfig.messageStatusUrl, params, new ResultHandler(callback));
    }

    public void getUnreadMessageCount(String category, String read, final HttpCallback callback) {
        final o params = tokenParams();
        params.a("category", category);
        params.a("read", read);
        post(ApiConfig.messageCountUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                // The count is passed on as the raw string from the reply, not parsed as a number.
                return res.getString("count");
            }
        });
    }

    /**
     * 我的奖励列表
     */
    public void loadRewardList(int offset, String category, final HttpCallback<List<Reward>> callback) {
        final o params = pageParams(offset);
        params.a("category", category);
        // An empty list is delivered as a success.
        post(ApiConfig.rewardListUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                JSONArray array = res.getJSONArray("list");
                List<Reward> list = new ArrayList<Reward>();
                for (int i = 0; i < array.length(); ++i) {
                    list.add(parseReward(array.getJSONObject(i)));
                }
                return list;
            }
        });
    }

    /**
     * 尊享奖励明细：first 时间，second 金额，third 说明
     */
    public void loadVipRewardDetail(String type, String startDate, String endDate,
                                    final HttpCallback<List<RecordTriple>> callback) {
        // Not paged: the date range bounds the rows, and an empty list is still a success.
        final o params = tokenParams();
        params.a("type", type);
        params.a("startdate", startDate);
        params.a("enddate", endDate);
        post(ApiConfig.getVipRewardDetailUrl, params, new ResultHandler(callback) {
            @Override
            Object parse(JSONObject res) throws JSONException {
                JSONArray array = res.getJSONArray("list");
                List<RecordTriple> list = new ArrayList<RecordTriple>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jo = array.getJSONObject(i);
                    RecordTriple row = new RecordTriple();
                    row.first = jo.getString("time");
                    row.second = jo.getString("money");
                    row.third = jo.getString("title");
                    list.add(row);
                }
                return list;
            }
        });
    }
}
