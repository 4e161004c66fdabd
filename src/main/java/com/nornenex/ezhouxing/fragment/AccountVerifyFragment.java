/*
 * Asks the signed-in user to type their login password again before the reset-password step opens.
 * The submit handler calls UserAccountManager.login with the stored user name and the typed text.
 * Its HttpCallback either starts action 20 with the reset title or shows the returned message.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DialogUtil;

public class AccountVerifyFragment extends BaseFragment {
	public static AccountVerifyFragment newInstance() {
		return new AccountVerifyFragment();
	}

	TextView telText;
	EditText passwordEdit;
	Button submitButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_account_verify,
		container, false);
		telText = (TextView) view.findViewById(R.id.tvTel);
		passwordEdit = (EditText) view.findViewById(R.id.edtLoginPsw);
		submitButton = (Button) view.findViewById(R.id.btnSubmit);
		
		// The password is checked by logging the current user in with it; only success opens the
		// next step, whose Action carries only its code and the title.
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The user name comes from the current session, so a signed-in user must exist
				// when the button is pressed.
				UserAccountManager manager = UserAccountManager.getInstance(getContext());
				manager.login(manager.getCurrentUser().userName, passwordEdit.getText().toString(), null,
						new HttpCallback() {
							@Override
							public void onSuccess(Object user) {
								startActionWithTitle(new Action(20), "重置登陆密码");
							}

							@Override
							public void onFailure(String code, String message) {
								// The message is shown as returned. The user stays on this screen
								// and can try again.
								DialogUtil.showToast(getContext(), message);
							}
						});
			}
		});
		
		return view;
	}
	
}
