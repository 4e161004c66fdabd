/*
 * The submit path runs validatePhone, then checks that the SMS code is non-empty, then tests the
 * new address with d.b. Only the first failing check shows a toast, and only when all pass is
 * changeEmail sent with the address and code. The SMS button separately validates the phone,
 * requests a code and starts the TimeButton countdown. On a successful change the fragment posts
 * IntHolder(4003) on the default EventBus, so the listening email screen rereads the user, and
 * then finishes the host activity.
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
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.TimeButton;

import de.greenrobot.event.EventBus;

import org.kymjs.kjframe.b.d;

/**
 * Form for changing the email: phone number, SMS code and new address are checked on the client
 * before changeEmail is sent.
 */
public class UpdateEmailNextFragment extends BaseFragment {

	public static UpdateEmailNextFragment newInstance() {
		return new UpdateEmailNextFragment();
	}

	UserInfo userInfo;
	TextView emailText;
	EditText newEmailEdit;
	Button submitButton;
	EditText smsCodeEdit;
	EditText telEdit;
	TimeButton smsButton;

	/**
	 * A loading dialog blocks input until the server replies; both callbacks dismiss it, and
	 * success also notifies listeners and closes the screen.
	 */
	private void submitNewEmail(String email, String code) {
		final Dialog progressDialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).changeEmail(email, code,
				new HttpCallback() {

					@Override
					public void onSuccess(Object object) {
						DialogUtil.showToast(getContext(), "修改邮箱成功！");
						progressDialog.dismiss();
						// The value 4003 must match the one UpdateEmailFragment checks for, or the
						// displayed address will not refresh.
						EventBus.getDefault().post(
								new IntHolder(4003));
						// The callback can arrive after the fragment has detached, when
						// getActivity returns null, so finish is only called while it is still
						// attached.
						if(getActivity() != null){
							getActivity().finish();
						}
					};

					@Override
					public void onFailure(String errorCode, String errorMessage) {
						DialogUtil.showToast(getContext(), "修改邮箱失败："
								+ errorMessage);
						progressDialog.dismiss();
					}

				});
	}

	/**
	 * Example: a valid phone, empty code and bad email show only the empty-code toast, because the
	 * email is not checked until the code is present.
	 */
	private void submit() {
		if (validatePhone(telEdit.getText().toString())) {
			String code = smsCodeEdit.getText().toString();
			if (TextUtils.isEmpty(code)) {
				DialogUtil.showToast(getContext(), "验证码不能为空！");
			} else {
				String newEmail = newEmailEdit.getText().toString();
				// When d.b returns false for the entered text, the invalid-address toast is shown
				// and nothing is sent.
				if (!d.b(newEmail)) {
					DialogUtil.showToast(getContext(), "无效的邮箱地址！");
				} else {
					submitNewEmail(newEmail, code);
				}
			}
		}
	}

	/**
	 * Returns true only for non-empty text accepted by CommonUtils.isValidPhone. A badly formatted
	 * number also stops the SMS countdown, which happens even when called from submit.
	 */
	private boolean validatePhone(String phone) {
		boolean valid = false;
		if (TextUtils.isEmpty(phone)) {
			DialogUtil.showToast(getContext(), "手机号码不能为空！");
		} else if (!CommonUtils.isValidPhone(phone)) {
			DialogUtil.showToast(getContext(), "手机号码格式不正确！");
			smsButton.setStartCountdown(false);
		} else {
			valid = true;
		}

		return valid;
	}

	private void requestSmsCode() {
		String telNum = telEdit.getText().toString();
		// An invalid number ends here with the countdown stopped and no request sent.
		if (!validatePhone(telNum)) {
			smsButton.setStartCountdown(false);
			return;
		}

		final Dialog progressDialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).requestSmsCode(
				telNum, new HttpCallback() {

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

		// The countdown starts as soon as the request is dispatched, before any reply arrives.
		smsButton.setStartCountdown(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_update_email_next, container, false);
		userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		emailText = (TextView) rootView.findViewById(R.id.tvEmail);
		emailText.setText(userInfo.userEmail);
		newEmailEdit = (EditText) rootView.findViewById(R.id.edtNewEmail);
		submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		smsCodeEdit = (EditText) rootView.findViewById(R.id.edtSmsCode);
		telEdit = (EditText) rootView.findViewById(R.id.edtTel);
		// Puts the cursor after any text already in the phone field.
		telEdit.setSelection(telEdit.getText().length());
		smsButton = (TimeButton) rootView.findViewById(R.id.btnSmsCode);
		smsButton.restoreState(savedInstanceState);
		smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestSmsCode();
			}
		});
		return rootView;
	}

}
