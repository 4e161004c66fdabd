/*
 * Registration screen: it collects user name, password, email, phone, SMS code and an optional
 * field, checks them in a fixed order and calls UserAccountManager.register. On success it logs in
 * with the same account and password, stores both under sessionId-prefixed DataStore keys, posts
 * IntHolder(4001) on EventBus and finishes the activity. A separate SMS button requests a code for
 * the entered phone and starts its countdown only when the phone passes the checks. The form
 * values live in fields because the register and login callbacks read account and password after
 * the click handler has returned.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;
import com.nornenex.ezhouxing.util.TimeButton;

import de.greenrobot.event.EventBus;

/**
 * 注册页面
 */
public class RegisterFragment extends BaseFragment {
	/**
	 * Copied from the inputs on each register tap; onRegisterSuccess reads account and password
	 * from here for its login.
	 */
	private String account;
	private String phone;
	private String password;
	private String smsCode;
	private String email;
	private String optionalField;


	public static RegisterFragment newInstance() {
		return new RegisterFragment();
	}

	/**
	 * Runs after register succeeds; the loading dialog opened by the register tap stays up through
	 * this login and is dismissed on both success and failure.
	 */
	private void onRegisterSuccess(final Dialog dialog) {
		UserAccountManager.getInstance(getContext()).login(account, password, null, new HttpCallback() {

			@Override
			public void onSuccess(Object data) {
				// savePassword is true here, so both the account and the password are written.
				saveCredentials(account, password, true);
				DialogUtil.showToast(getContext(), "注册成功！");
				dialog.dismiss();
				EventBus.getDefault().post(new IntHolder(4001));
				// The callback can arrive after the fragment has left its activity, when
				// getActivity() returns null.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}

			@Override
			public void onFailure(String errorNo, String strMsg) {
				DialogUtil.showToast(getContext(), strMsg);
				dialog.dismiss();
			}

		});
	}
	
	/**
	 * The EditText's tag holds a Boolean visibility flag and must be set before the first call, or
	 * the unboxing cast fails; onCreateView seeds it with false.
	 */
	private void togglePasswordVisibility(EditText edtPwd, ImageView ivShowPwd) {
		boolean visible = (boolean) edtPwd.getTag();
		if (!visible) {
			//显示密码
			edtPwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			ivShowPwd.setImageResource(R.drawable.password_lock);
		} else {
			//隐藏密码
			edtPwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			ivShowPwd.setImageResource(R.drawable.password_display);
		}
		edtPwd.setTag(!visible);
		// Moves the cursor back to the end of the text after the transformation change.
		edtPwd.setSelection(edtPwd.getText().length());
	}

	/**
	 * Keys are GlobalConfig.sessionId plus a fixed suffix; with savePassword false the account is
	 * still written and only the stored password is removed.
	 */
	private void saveCredentials(String userName, String password, boolean savePassword) {
		String userNameKey = GlobalConfig.sessionId + "user_account_";
		DataStore.setInternalData(getContext(), userNameKey, userName);
		String key = GlobalConfig.sessionId + "user_password_";
		if (savePassword) {
			DataStore.setInternalData(getContext(), key, password);
		} else {
			DataStore.removeInternalData(getContext(), key);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId("fragment_register"), container, false);
		ImageView ivBack = (ImageView) view.findViewById(R.id.back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});

		TextView tvLogin = (TextView) view.findViewById(R.id.tvLogin);
		tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts Action 1 and then finishes this activity, so the registration screen is
				// closed rather than left underneath.
				startAction(new Action(1));
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});

		//用户服务协议
		TextView tvServiceTip = (TextView) view.findViewById(R.id.tvServiceTip);
		tvServiceTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action 1001 carries the agreement URL in arg3 and the page title in arg4.
				Action action = new Action(1001);
				action.arg3 = ApiConfig.regAgreementUrl;
				action.arg4 = getString(R.string.title_user_service_agreement);
				startActionWithTitle(action, null);
				CommonUtils.log("EZX", "service=" + action.arg3);
			}
		});
		
		final EditText edtName = (EditText) view.findViewById(ResourceUtil.getViewId("edtName"));
		final EditText edtPassword = (EditText) view.findViewById(ResourceUtil.getViewId("edtPassword"));
		final EditText edtEmail = (EditText) view.findViewById(ResourceUtil
				.getViewId("edtEmail"));
		final EditText edtTel = (EditText) view.findViewById(ResourceUtil.getViewId("edtTel"));
		final EditText edtSms = (EditText) view.findViewById(ResourceUtil.getViewId("edtSmsCode"));
		final EditText edtOptional = (EditText) view.findViewById(R.id.edtOptional);
		final ImageView ivShowPwd = (ImageView) view.findViewById(R.id.ivShowPwd);
		//默认隐藏密码
		edtPassword.setTag(false);
		// Each tap flips the Boolean tag seeded just above and swaps the eye icon to match.
		ivShowPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				togglePasswordVisibility(edtPassword, ivShowPwd);
			}
		});
		
		final CheckBox cbAgreement = (CheckBox) view.findViewById(R.id.cbServiceInfo);

		final Button btnRegister = (Button) view.findViewById(ResourceUtil.getViewId("btnRegister"));
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				account = edtName.getText().toString();
				password = edtPassword.getText().toString();
				smsCode = edtSms.getText().toString();
				email = edtEmail.getText()
						.toString();
				phone = edtTel.getText()
						.toString();
				optionalField = edtOptional.getText().toString();

				// Checks stop at the first failure and show one toast: name present, phone present
				// and well-formed, password present, the email value's check, name format,
				// password format, SMS code present, agreement box ticked. Only when all pass is
				// register called.
				if (TextUtils.isEmpty(account)) {
					DialogUtil.showToast(getContext(), "用户名不能为空！");
				} else if (TextUtils.isEmpty(phone)) {
					DialogUtil.showToast(getContext(), "手机号码不能为空！");
				} else if (!CommonUtils.isValidPhone(phone)) {
					DialogUtil.showToast(getContext(), "手机号码格式不正确，请输入正确的手机号码");
				} else if (TextUtils.isEmpty(password)) {
					DialogUtil.showToast(getContext(), "密码不能为空！");
				} else if (!org.kymjs.kjframe.b.d.b(email)) {
					DialogUtil.showToast(getContext(), "邮箱格式不正确，请输入正确的邮箱地址");
				} else if (!CommonUtils.isValidUsername(account)) {
					DialogUtil.showToast(getContext(), "用户名仅支持6-20位字母、数字或字母数字组合");
				} else if (!CommonUtils.isValidPassword(password)) {
					DialogUtil.showToast(getContext(), "密码格式不正确，请输入6-20位数字、字母和符号");
				} else if (TextUtils.isEmpty(smsCode)) {
					DialogUtil.showToast(getContext(), "短信验证码不能为空！");
				} else if (!cbAgreement.isChecked()) {
					DialogUtil.showToast(getContext(), "请先确认用户服务协议！");
				} else {
					// The dialog is handed to the callbacks; on success it stays open until the
					// login in onRegisterSuccess finishes.
					final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
					UserAccountManager.getInstance(getContext()).register(account, phone, password,
							email, smsCode, optionalField, new HttpCallback() {

								@Override
								public void onSuccess(Object data) {
									onRegisterSuccess(dialog);
								}

								@Override
								public void onFailure(String errorNo, String strMsg) {
									DialogUtil.showToast(getContext(), strMsg);
									dialog.dismiss();
								}
							});
				}
			}
		});
		final TimeButton btnSms = (TimeButton) view.findViewById(ResourceUtil.getViewId("btnSmsCode"));
		btnSms.restoreState(savedInstanceState);
		btnSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phone = edtTel.getText().toString();
				// An empty or malformed phone calls setStartCountdown(false) so no countdown runs;
				// no request is sent in those cases.
				if (TextUtils.isEmpty(phone)) {
					DialogUtil.showToast(getContext(), "手机号码不能为空！");
					btnSms.setStartCountdown(false);
				} else if(!CommonUtils.isValidPhone(phone)){
					DialogUtil.showToast(getContext(), "手机号码格式不正确！");
					btnSms.setStartCountdown(false);
				} else {
					final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
					UserAccountManager.getInstance(getContext()).requestSmsCode(phone, new HttpCallback() {

						@Override
						public void onSuccess(Object data) {
							dialog.dismiss();
							DialogUtil.showToast(getContext(), "验证码获取成功");
						}

						@Override
						public void onFailure(String errorNo, String strMsg) {
							DialogUtil.showToast(getContext(), strMsg);
							dialog.dismiss();
						}
					});

					// The countdown starts right after the request is sent, without waiting for
					// its result, so it also runs when the request fails.
					btnSms.setStartCountdown(true);
				}

			}
		});
		
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
