/*
 * Shows the user's phone number, a login-password field and a submit button from
 * fragment_change_psw_next. onCreateView only inflates the layout and binds these three views; it
 * attaches no listeners and neither fills nor reads the fields.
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

public class ChangePswNextFragment extends BaseFragment {

	public static ChangePswNextFragment newInstance() {
		return new ChangePswNextFragment();
	}
	
	TextView telView;
	EditText loginPswEdit;
	Button submitButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_psw_next, container, false);
		
		telView = (TextView)view.findViewById(R.id.tvTel);
		loginPswEdit = (EditText)view.findViewById(R.id.edtLoginPsw);
		submitButton = (Button)view.findViewById(R.id.btnSubmit);
		
		return view;
	}
}
