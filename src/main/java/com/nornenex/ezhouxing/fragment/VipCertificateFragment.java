/*
 * Collects the SMS code needed to apply for VIP and submits it through UserAccountManager. The
 * code button requests a code for the current user's mobile number and starts its countdown.
 * Submit checks the agreement box and a non-empty code, shows a loading dialog, and on success
 * posts IntHolder 4003 so subscribers such as the user info page refresh.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.TimeButton;

import de.greenrobot.event.EventBus;

public class VipCertificateFragment extends BaseFragment {

	Button submitButton;
	TimeButton smsCodeButton;
	EditText telEdit;
	EditText smsCodeEdit;
	CheckBox serviceCheckBox;
	TextView vipRuleText;
	
	UserInfo userInfo;
	
	public static VipCertificateFragment newInstance() {
		return new VipCertificateFragment();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
                case R.id.btnSubmit:
                    submit();
                    break;
                case R.id.btnSmsCode:
                    sendSmsCode();
                    break;
                case R.id.tvVipRule:
                    openVipRule();
                    break;
                default:
                    break;
			}
		}
	};
	
	/**
	 * Opens the VIP agreement page from ApiConfig.vipAgreementUrl, with a title from string
	 * resources, through Action 1001.
	 */
	private void openVipRule() {
		Action action = new Action(1001);
		action.arg3 = ApiConfig.vipAgreementUrl;
		action.arg4 = getString(R.string.title_my_vip_rule);
		startAction(action);
	}
	
	/**
	 * The agreement checkbox is checked first and the code second; only after both pass is a
	 * loading dialog shown, and both callbacks dismiss it. The success toast shows the text of the
	 * response object.
	 */
	private void submit() {
		if (!serviceCheckBox.isChecked()) {
			DialogUtil.showToast(getContext(), "请确认并了解e周行VIP规则！");
			return;
		}
		String smsCode = smsCodeEdit.getText().toString();
		if (TextUtils.isEmpty(smsCode)) {
			DialogUtil.showToast(getContext(), "验证码不能为空！");
			return;
		}
		final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).applyVip(smsCode, new HttpCallback() {
			@Override
			public void onSuccess(Object object) {
				loadingDialog.dismiss();
				DialogUtil.showToast(getContext(), object.toString());
				EventBus.getDefault().post(new IntHolder(4003));
			}

			@Override
			public void onFailure(String errorNo, String strMsg) {
				loadingDialog.dismiss();
				DialogUtil.showToast(getContext(), strMsg);
			}

		});
	}

	/**
	 * Requests a code for the current user's userMobile value. The countdown starts as soon as the
	 * request is sent, without waiting for the reply, so it also runs when the request fails.
	 */
	private void sendSmsCode() {
		String mobile = userInfo.userMobile;
		final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).requestSmsCode(mobile, new HttpCallback() {
			@Override
			public void onSuccess(Object object) {
				loadingDialog.dismiss();
				DialogUtil.showToast(getContext(), "验证码获取成功");
			}
			@Override
			public void onFailure(String errorNo, String strMsg) {
				DialogUtil.showToast(getContext(), strMsg);
				loadingDialog.dismiss();
			}
		});
		smsCodeButton.setStartCountdown(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_vip_certificate, container, false);

		// A current user must exist here, since userPhone is read from it below without a null
		// check.
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		submitButton = (Button) contentView.findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(clickListener);
		smsCodeEdit = (EditText) contentView.findViewById(R.id.edtSmsCode);
		telEdit = (EditText) contentView.findViewById(R.id.edtTel);
		telEdit.setText(userInfo.userPhone);
		smsCodeButton = (TimeButton) contentView.findViewById(R.id.btnSmsCode);
		// Hands the saved bundle, which is null on first creation, to the button before its
		// listener is set.
		smsCodeButton.restoreState(savedInstanceState);
		smsCodeButton.setOnClickListener(clickListener);

		serviceCheckBox = (CheckBox) contentView.findViewById(R.id.cbServiceInfo);

		vipRuleText = (TextView) contentView.findViewById(R.id.tvVipRule);
		vipRuleText.setOnClickListener(clickListener);
		return contentView;
	}
}
