/*
 * Lets the user submit a real name and an ID card number for verification, and shows the verified
 * data read-only once the account is verified. A submit checks the fields, calls verifyRealName,
 * and on success runs autoLogin to refresh the current user; showCertifiedInfo then locks the
 * fields and hides the button, and IntHolder(4003) is posted for listening screens such as the
 * withdrawal screen.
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

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

/**
 * 实名认证
 */
public class CertificationFragment extends BaseFragment {

	EditText nameEdit;
	EditText cardNumEdit;
	Button submitButton;

	public static CertificationFragment newInstance() {
		return new CertificationFragment();
	}

	private void submitCertification(String name, String cardNum) {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).verifyRealName(cardNum, name, new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				// Success alone does not change the screen; the user data is reloaded first so
				// showCertifiedInfo sees the new status.
				dialog.dismiss();
				refreshUserInfo();
			}

			@Override
			public void onFailure(String errorNo, String strMsg) {
				DialogUtil.showToast(getContext(), "认证失败！" + strMsg);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Does nothing while the user is not verified, so the fields stay editable.
	 */
	private void showCertifiedInfo() {
		// 展示认证信息
		UserInfo userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		if (userInfo.userRealStatus) {
			nameEdit.setText(userInfo.userRealName);
			nameEdit.setEnabled(false);
			cardNumEdit.setText(userInfo.userIdNo);
			cardNumEdit.setEnabled(false);
			submitButton.setVisibility(View.GONE);
		}
	}

	private void onSubmitClick() {
		String name = nameEdit.getText().toString();
		String cardNum = cardNumEdit.getText().toString();

		// Empty name is checked first, then empty card number, and only then
		// CommonUtils.isValidIdCard, so each case gets its own toast.
		if (TextUtils.isEmpty(name)) {
			DialogUtil.showToast(getContext(), "请输入真实姓名！");
		} else if (TextUtils.isEmpty(cardNum)) {
			DialogUtil.showToast(getContext(), "请输入身份证信息！");
		} else if (CommonUtils.isValidIdCard(cardNum)) {
			submitCertification(name, cardNum);
		} else {
			DialogUtil.showToast(getContext(), "请输入有效的身份证信息！");
		}
	}

	private void refreshUserInfo() {
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
		UserAccountManager.getInstance(getContext()).autoLogin(getContext(), new HttpCallback() {

			@Override
			public void onSuccess(Object data) {
				DialogUtil.showToast(getContext(), "认证成功！");
				dialog.dismiss();
				showCertifiedInfo();
				EventBus.getDefault().post(
						new IntHolder(4003));
			}

			@Override
			public void onFailure(String errorNo, String strMsg) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_certification, container,
				false);
		nameEdit = (EditText) view.findViewById(R.id.edtName);
		cardNumEdit = (EditText) view.findViewById(R.id.edtCardNum);
		submitButton = (Button) view.findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmitClick();
			}
		});

		// On a verified account the fields are filled and locked as soon as the view is created.
		showCertifiedInfo();

		return view;
	}
}
