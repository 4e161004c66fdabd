/*
 * Keeps every backend address as a mutable static string and wraps request parameters into one
 * encoded field. At class load the fields are built in declaration order. appPath takes
 * apiVersion, and baseUrl joins it to serverAddress. Most endpoints then append mod and fun query
 * parameters to baseUrl, while the msg.php, activity and news pages are joined straight onto
 * serverAddress. Each field keeps the string computed when it was assigned. After serverAddress or
 * apiVersion changes, rebuildUrls must run before any address is read again, or callers keep the
 * old addresses.
 */
package com.nornenex.ezhouxing.net;

import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.ResponseDecoder;

import org.kymjs.kjframe.http.o;

/**
 * 配置API相关信息
 */
public class ApiConfig {
	/**
	 * Holds the simple class name, "ApiConfig", for use as a log tag.
	 */
	public static final String logTag = ApiConfig.class.getSimpleName();
	public static String extraPath = "";
	/**
	 * Read only while appPath is built, at class load and in rebuildUrls, so assigning it alone
	 * changes no address until rebuildUrls runs.
	 */
	public static String apiVersion = "3";
	/**
	 * The backend's address (ends with "/"); baseUrl and the msg.php, activity and news addresses
	 * start with it. The update service's address, read by AppApi, is updateAddress.
	 */
	public static String serverAddress = "https://www.finance-app.example/";
	/**
	 * rebuildUrls never reassigns this, so it keeps its value whatever happens to serverAddress or
	 * apiVersion.
	 */
	public static String updateAddress = "https://www.lending-app.example/";
	/**
	 * With apiVersion "3" this is "modules/app/index.php?v=3". Since "?" already opens the query,
	 * every mod/fun endpoint appends its parameters with "&".
	 */
	public static String appPath = "modules/app/index.php?v=" + apiVersion;
	/**
	 * Static fields initialize in textual order, so serverAddress and appPath must stay declared
	 * above this line; Java rejects such a forward reference in a static initializer.
	 */
	public static String baseUrl = serverAddress + appPath;
	/**
	 * For example, this becomes serverAddress + "modules/app/index.php?v=3&mod=home".
	 */
	public static String homeUrl = baseUrl + "&mod=home";
	public static String loginUrl = baseUrl + "&mod=user&fun=login";
	public static String smsCodeUrl = baseUrl + "&mod=sms&fun=code";
	/**
	 * The forgotten-password code request goes to the sms module, while the check and reset steps
	 * below go to the user module.
	 */
	public static String forgetCodeUrl = baseUrl + "&mod=sms&fun=forgetUcode";// 忘记密码验证码
	public static String checkForgetCodeUrl = baseUrl
			+ "&mod=user&fun=checkForgetUPCode";// 忘记密码验证验证码
	public static String forgetResetUrl = baseUrl
			+ "&mod=user&fun=forgetResetPassword";// 忘记密码重置密码
	public static String registerUrl = baseUrl + "&mod=user&fun=register";
	public static String financeListUrl = baseUrl + "&mod=finance&fun=lists";
	public static String borrowInfoUrl = baseUrl + "&mod=borrow&fun=info";
	/**
	 * Carries only mod=borrow with no fun parameter, unlike borrowInfoUrl, investUrl and the other
	 * borrow-module addresses.
	 */
	public static String borrowUrl = baseUrl + "&mod=borrow";
	public static String financeCategoryUrl = baseUrl
			+ "&mod=finance&fun=category";
	public static String investInfoUrl = baseUrl + "&mod=borrow&fun=investinfo";
	public static String investUrl = baseUrl + "&mod=borrow&fun=invest";
	public static String agreementUrl = baseUrl + "&mod=borrow&fun=agreement";
	/**
	 * This one and the other msg.php, activity and news addresses are built from serverAddress
	 * alone: they ignore apiVersion and baseUrl and keep v=3 in their text even after rebuildUrls.
	 */
	public static String investMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=invest_yes";
	public static String activityUrl = serverAddress + "modules/app/activity.php";
	public static String newsUrl = serverAddress + "modules/app/news.php";
	public static String bannersUrl = baseUrl + "&mod=discovery&fun=banners";
	public static String inviteUrl = baseUrl + "&mod=discovery&fun=invite";
	public static String inviteListUrl = baseUrl
			+ "&mod=discovery&fun=invitelist";
	public static String inviteRewardUrl = baseUrl
			+ "&mod=discovery&fun=invitereward";

	public static String rechargeUrl = baseUrl + "&mod=user&fun=recharge";
	public static String withdrawUrl = baseUrl + "&mod=user&fun=withdraw";
	// 投资记录列表
	public static String userInvestUrl = baseUrl + "&mod=user&fun=invest";
	public static String investListUrl = baseUrl + "&mod=user&fun=investlist";
	// 投资详情
	public static String userInvestInfoUrl = baseUrl
			+ "&mod=user&fun=investinfo";
	public static String rewardUrl = baseUrl + "&mod=user&fun=reward";
	public static String rewardListUrl = baseUrl + "&mod=user&fun=rewardlist";
	public static String exchangeUrl = baseUrl + "&mod=user&fun=exchange";
	// 站内信
	public static String messageUrl = baseUrl + "&mod=user&fun=message";
	public static String messageListUrl = baseUrl
			+ "&mod=user&fun=messagelist";
	public static String messageStatusUrl = baseUrl
			+ "&mod=user&fun=messagestatus";
	public static String messageCountUrl = baseUrl
			+ "&mod=user&fun=messagecount";
	// 充值提现记录
	public static String rechargeListUrl = baseUrl
			+ "&mod=user&fun=rechargelist";
	public static String withdrawListUrl = baseUrl
			+ "&mod=user&fun=withdrawlist";
	// 实名认证
	public static String realNameUrl = baseUrl + "&mod=user&fun=realname";
	public static String forgetUrl = baseUrl + "&mod=user&fun=forget";
	// 签到
	public static String signUrl = baseUrl + "&mod=sign";
	// 积分商城
	public static String storeUrl = baseUrl + "&mod=store";
	// 幸运抽奖
	public static String lotteryUrl = baseUrl + "&mod=lottery";
	// 注册协议
	public static String regAgreementUrl = baseUrl + "&mod=reg_agreement";
	public static String headImageUrl = baseUrl + "&mod=user&fun=headimage";
	public static String changeEmailUrl = baseUrl + "&mod=user&fun=changeemail";
	public static String changePasswordUrl = baseUrl
			+ "&mod=user&fun=changepasswd";
	public static String bindBankCardUrl = baseUrl
			+ "&mod=user&fun=bindbankcard";
	public static String unbindBankCardUrl = baseUrl
			+ "&mod=user&fun=unbindbankcard";
	public static String payChannelUrl = baseUrl + "&mod=user&fun=paychannel";
	public static String inviteCodeUrl = baseUrl + "&mod=user&fun=invitecode";
	public static String setGestureUrl = baseUrl + "&mod=user&fun=setgesture";
	// 实名认证通过消息
	public static String realNameMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=realname_yes";
	// 帮助列表
	public static String helpListUrl = baseUrl + "&mod=help_list";
	// 提现费用金额提示
	public static String feeUrl = baseUrl + "&mod=fee";

	public static String cashSuccessMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=cash_success";
	public static String rechargeSuccessMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=recharge_success";
	// 连连签到
	public static String llSignUrl = baseUrl + "&mod=llsign&type=sign";

	public static String userApplyVipUrl = baseUrl
			+ "&mod=user&fun=userApplyVip";
	public static String vipAgreementUrl = baseUrl
			+ "&mod=user&fun=vipAgreement";
	public static String getVipRewardUrl = baseUrl
			+ "&mod=user&fun=getVipReward";
	public static String getVipRewardDetailUrl = baseUrl
			+ "&mod=user&fun=getVipRewardDetail";

	public static String resetPasswordUrl = baseUrl
			+ "&mod=user&fun=resetPassword";

	/**
	 * Wraps the request parameters into one encoded field. The builder's first character is
	 * dropped, the rest goes through ResponseDecoder.encrypt, and a fresh o carrying only "reqdata"
	 * replaces the request.
	 */
	public static o encodeRequest(o request) {
		// deleteCharAt below edits this same builder in place and returns it.
		StringBuilder raw = request.a();
		// With an empty builder nothing is encrypted or logged, and the original request is
		// returned as is, without a reqdata field.
		if (raw.length() > 0) {
			// drop the leading character
			raw = raw.deleteCharAt(0);
			// Only the text after the dropped first character is encrypted. For example, a builder
			// holding "&a=1&b=2" would have "a=1&b=2" encrypted.
			String encoded = ResponseDecoder.encrypt(raw.toString());
			// Both the plain and the encrypted parameter text are logged under tag http.
			CommonUtils.log("http", "request.raw=" + raw.toString());
			CommonUtils.log("http", "request.encoded=" + encoded);
			request = new o();
			request.a("reqdata", encoded);
		}
		// Callers must use the returned value: when parameters exist it is a new object, and the
		// object passed in never gains reqdata.
		return request;
	}

	/**
	 * Recomputes appPath, baseUrl and every endpoint from the current serverAddress and apiVersion
	 * by repeating the field initializers. An address added above must be added here too, or it
	 * keeps its class-load value after a switch. Example: with apiVersion "4", loginUrl becomes
	 * serverAddress + "modules/app/index.php?v=4&mod=user&fun=login".
	 */
	public static void rebuildUrls() {
		// appPath and then baseUrl must be reassigned first, since every later baseUrl-based line
		// reads the new baseUrl.
		appPath = "modules/app/index.php?v=" + apiVersion;
		baseUrl = serverAddress + appPath;
		homeUrl = baseUrl + "&mod=home";
		loginUrl = baseUrl + "&mod=user&fun=login";
		smsCodeUrl = baseUrl + "&mod=sms&fun=code";
		registerUrl = baseUrl + "&mod=user&fun=register";
		financeListUrl = baseUrl + "&mod=finance&fun=lists";
		borrowInfoUrl = baseUrl + "&mod=borrow&fun=info";
		borrowUrl = baseUrl + "&mod=borrow";
		financeCategoryUrl = baseUrl + "&mod=finance&fun=category";
		investInfoUrl = baseUrl + "&mod=borrow&fun=investinfo";
		investUrl = baseUrl + "&mod=borrow&fun=invest";
		agreementUrl = baseUrl + "&mod=borrow&fun=agreement";
		// These addresses are reset from serverAddress alone; they do not depend on apiVersion.
		investMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=invest_yes";
		activityUrl = serverAddress + "modules/app/activity.php";
		newsUrl = serverAddress + "modules/app/news.php";
		bannersUrl = baseUrl + "&mod=discovery&fun=banners";
		inviteUrl = baseUrl + "&mod=discovery&fun=invite";
		inviteListUrl = baseUrl + "&mod=discovery&fun=invitelist";
		inviteRewardUrl = baseUrl + "&mod=discovery&fun=invitereward";

		rechargeUrl = baseUrl + "&mod=user&fun=recharge";
		withdrawUrl = baseUrl + "&mod=user&fun=withdraw";
		// 投资记录列表
		userInvestUrl = baseUrl + "&mod=user&fun=invest";
		investListUrl = baseUrl + "&mod=user&fun=investlist";
		// 投资详情
		userInvestInfoUrl = baseUrl + "&mod=user&fun=investinfo";
		rewardUrl = baseUrl + "&mod=user&fun=reward";
		rewardListUrl = baseUrl + "&mod=user&fun=rewardlist";
		exchangeUrl = baseUrl + "&mod=user&fun=exchange";
		// 站内信
		messageUrl = baseUrl + "&mod=user&fun=message";
		messageListUrl = baseUrl + "&mod=user&fun=messagelist";
		messageStatusUrl = baseUrl + "&mod=user&fun=messagestatus";
		messageCountUrl = baseUrl + "&mod=user&fun=messagecount";
		// 充值提现记录
		rechargeListUrl = baseUrl + "&mod=user&fun=rechargelist";
		withdrawListUrl = baseUrl + "&mod=user&fun=withdrawlist";
		// 实名认证
		realNameUrl = baseUrl + "&mod=user&fun=realname";
		forgetUrl = baseUrl + "&mod=user&fun=forget";
		// 签到
		signUrl = baseUrl + "&mod=sign";
		// 积分商城
		storeUrl = baseUrl + "&mod=store";
		// 幸运抽奖
		lotteryUrl = baseUrl + "&mod=lottery";
		// 注册协议
		regAgreementUrl = baseUrl + "&mod=reg_agreement";
		headImageUrl = baseUrl + "&mod=user&fun=headimage";
		changeEmailUrl = baseUrl + "&mod=user&fun=changeemail";
		changePasswordUrl = baseUrl + "&mod=user&fun=changepasswd";
		bindBankCardUrl = baseUrl + "&mod=user&fun=bindbankcard";
		unbindBankCardUrl = baseUrl + "&mod=user&fun=unbindbankcard";
		payChannelUrl = baseUrl + "&mod=user&fun=paychannel";
		inviteCodeUrl = baseUrl + "&mod=user&fun=invitecode";
		setGestureUrl = baseUrl + "&mod=user&fun=setgesture";
		// 实名认证通过消息
		realNameMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=realname_yes";
		// 帮助列表
		helpListUrl = baseUrl + "&mod=help_list";
		// 提现费用金额提示
		feeUrl = baseUrl + "&mod=fee";

		cashSuccessMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=cash_success";
		rechargeSuccessMsgUrl = serverAddress + "/modules/app/msg.php?v=3&type_msg=recharge_success";
		// 连连签到
		llSignUrl = baseUrl + "&mod=llsign&type=sign";

		userApplyVipUrl = baseUrl + "&mod=user&fun=userApplyVip";
		vipAgreementUrl = baseUrl + "&mod=user&fun=vipAgreement";
		getVipRewardUrl = baseUrl + "&mod=user&fun=getVipReward";
		getVipRewardDetailUrl = baseUrl + "&mod=user&fun=getVipRewardDetail";

		resetPasswordUrl = baseUrl + "&mod=user&fun=resetPassword";
		
		// These three are rebuilt last. Their position does not matter, because each reads only
		// baseUrl, which is already updated.
		forgetCodeUrl = baseUrl + "&mod=sms&fun=forgetUcode";// 忘记密码验证码
		checkForgetCodeUrl = baseUrl + "&mod=user&fun=checkForgetUPCode";// 忘记密码验证验证码
		forgetResetUrl = baseUrl + "&mod=user&fun=forgetResetPassword";// 忘记密码重置密码
	}

}
