/*
 * Shows the user's phone number and lets them request an SMS code and enter that code with an ID
 * card number. The current user is read once when the view is created. The SMS request is sent to
 * the user's userMobile field, while the number displayed comes from userPhone. Submitting checks
 * the two inputs in order and shows a toast for the first empty one.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DialogUtil;

public class UpdateTelFragment extends BaseFragment {

	public static UpdateTelFragment newInstance() {
		return new UpdateTelFragment();
	}

	UserInfo userInfo;
	TextView telText;
	TextView smsCodeButton;
	EditText smsCodeEdit;
	EditText cardNumEdit;
	Button submitButton;

	/**
	 * No input is read here; the code goes to the stored userMobile of the user loaded in
	 * onCreateView, with a loading dialog shown until either callback dismisses it.
	 */
	private void requestSmsCode() {
		final Dialog progressDialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).requestSmsCode(
				userInfo.userMobile, new HttpCallback() {

					@Override
					public void onSuccess(Object object) {
						progressDialog.dismiss();
						DialogUtil.showToast(getContext(), "验证码获取成功");
					};

					@Override
					public void onFailure(String errorCode, String errorMessage) {
						DialogUtil.showToast(getContext(), errorMessage);
						progressDialog.dismiss();
					}
				});

	}

	private void submit() {
		String code = smsCodeEdit.getText().toString();
		String cardNum = cardNumEdit.getText().toString();
		// The SMS code is checked before the card number, so with both empty only the code prompt
		// appears.
		if (TextUtils.isEmpty(code)) {
			DialogUtil.showToast(getContext(), "请填写短信验证码！");
			return;
		} else if (TextUtils.isEmpty(cardNum)) {
			DialogUtil.showToast(getContext(), "请填写身份证号码！");
			return;
		}
		DialogUtil.showLoadingDialog(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_update_tel,
				container, false);
		// Loaded once per view; later changes to the current user are not reflected until the view
		// is rebuilt.
		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		telText = (TextView) rootView.findViewById(R.id.tvTel);
		telText.setText(userInfo.userPhone);
		smsCodeButton = (TextView) rootView.findViewById(R.id.tvGetSmsCode);
		smsCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestSmsCode();
			}
		});
		smsCodeEdit = (EditText) rootView.findViewById(R.id.edtSmsCode);
		cardNumEdit = (EditText) rootView.findViewById(R.id.edtCardNum);
		submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		return rootView;
	}

}
