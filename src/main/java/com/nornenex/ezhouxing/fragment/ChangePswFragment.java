/*
 * Lets a user set a new login password after proving control of a phone number with an SMS code.
 * onCreateView binds the fields and wires three clicks: the eye icon toggles the password between
 * masked and plain text, the SMS button requests a code and starts its countdown, and the submit
 * button validates input before calling changePassword. Each network call shows a loading dialog
 * that its callback dismisses on success or failure.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.TimeButton;

public class ChangePswFragment extends BaseFragment {

	public static ChangePswFragment newInstance() {
		return new ChangePswFragment();
	}
	
	EditText phoneEdit;
	EditText newPwdEdit;
	EditText smsCodeEdit;
	ImageView showPwdIcon;
	TimeButton smsButton;
	Button submitButton;
	
	UserInfo userInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_psw, container, false);
		
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		
		phoneEdit = (EditText)view.findViewById(R.id.edtTel);
		// Places the cursor after any text already in the phone field when the layout is inflated.
		phoneEdit.setSelection(phoneEdit.getText().length());
		newPwdEdit = (EditText)view.findViewById(R.id.edtNewPwd);
		// The tag records whether the password is shown as plain text; togglePasswordVisibility
		// unboxes it as a Boolean, so it must be set before the first click or the null tag would
		// throw.
		newPwdEdit.setTag(false);
		smsCodeEdit = (EditText)view.findViewById(R.id.edtSmsCode);

		showPwdIcon = (ImageView)view.findViewById(R.id.ivShowNewPwd);
		showPwdIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePasswordVisibility(newPwdEdit, showPwdIcon);
			}
		});
		
		smsButton = (TimeButton)view.findViewById(R.id.btnSmsCode);
		// Passes the saved bundle, which is null on a first creation, to the countdown button.
		smsButton.restoreState(savedInstanceState);
		smsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestSmsCode();
			}
		});
		
		submitButton = (Button)view.findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		return view;
	}

	/**
	 * Flips the field using the Boolean in its tag: with tag false the text becomes visible, the
	 * icon switches to password_lock and the tag becomes true, and the next click reverses all
	 * three. The cursor is then moved back to the end of the text.
	 */
	private void togglePasswordVisibility(EditText editText, ImageView showIcon) {
		boolean shown = (Boolean)editText.getTag();
		if (!shown) {
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			showIcon.setImageResource(R.drawable.password_lock);
		} else {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			showIcon.setImageResource(R.drawable.password_display);
		}
		editText.setTag(!shown);
		editText.setSelection(editText.getText().length());
	}
	
	/**
	 * Returns true only for a non-empty phone that CommonUtils.isValidPhone accepts; otherwise it
	 * shows one toast and returns false, and a badly formatted number also switches off the
	 * countdown.
	 */
	private boolean validatePhone(String phone) {
		boolean result = false;
		if (TextUtils.isEmpty(phone)) {
			DialogUtil.showToast(getContext(), "手机号码不能为空！");
		} 
		else if (!CommonUtils.isValidPhone(phone)) {
			DialogUtil.showToast(getContext(), "手机号码格式不正确！");
			smsButton.setStartCountdown(false);
		} 
		else {
			result = true;
		}
		return result;
	}
	
	/**
	 * The countdown starts as soon as the request is sent, not in the callback, so it runs even if
	 * the request later fails; invalid input switches it off instead.
	 */
	private void requestSmsCode() {
		String phone = phoneEdit.getText().toString();
		if (!validatePhone(phone)) {			
			smsButton.setStartCountdown(false);
		} else {
			final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
			
			HttpCallback callback = new HttpCallback() {

				@Override
				public void onSuccess(Object obj) {
					dialog.dismiss();
					DialogUtil.showToast(getContext(), "验证码获取成功");
				}

				@Override
				public void onFailure(String code, String reason) {
					DialogUtil.showToast(getContext(), reason);
					dialog.dismiss();
				}
			};
			UserAccountManager.getInstance(getContext()).requestSmsCode(phone, callback);
			smsButton.setStartCountdown(true);
		}
	}
	
	/**
	 * Checks the phone, then the code, then the password, and stops at the first failure with a
	 * single toast. The phone is only validated; changePassword receives just the password and the
	 * code.
	 */
	private void submit() {
		String tel = phoneEdit.getText().toString();
		if (validatePhone(tel)) {
			String code = smsCodeEdit.getText().toString();
			if (TextUtils.isEmpty(code)) {
				DialogUtil.showToast(getContext(), "请输入短信收到的验证码！");
			} else {
				String newPwd = newPwdEdit.getText().toString();
				if (TextUtils.isEmpty(newPwd)) {
					DialogUtil.showToast(getContext(), "请输入新密码！");
				} else {
					changePassword(newPwd, code);
				}
			}
		}
	}
	
	/**
	 * On success it toasts and finishes the hosting activity, and on failure it toasts the
	 * server's reason. The activity check covers a callback that arrives after the fragment is
	 * detached or while the activity is already closing.
	 */
	private void changePassword(String pwd, String smsCode) {
		
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		
		HttpCallback callback = new HttpCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				DialogUtil.showToast(getContext(), "修改登录密码成功！");
				dialog.dismiss();
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().finish();
				}
			}
			
			@Override
			public void onFailure(String code, String reason) {
				DialogUtil.showToast(getContext(), "修改登录密码失败：" + reason);
				dialog.dismiss();
			}
		};
		
		UserAccountManager.getInstance(getContext()).changePassword(pwd, smsCode, callback);
	}
}
