/*
 * Inflates the second phone-change layout and keeps references to its SMS code field, phone field
 * and submit button. Nothing is filled in, no listeners are attached and no request is made in the
 * code here.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nornenex.ezhouxing.R;

public class UpdateTelNextFragment extends BaseFragment {

	public static UpdateTelNextFragment newInstance() {
		return new UpdateTelNextFragment();
	}

	EditText smsCodeEdit;
	EditText telEdit;
	Button submitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_update_tel_next,
				container, false);
		smsCodeEdit = (EditText) rootView.findViewById(R.id.edtSmsCode);
		telEdit = (EditText) rootView.findViewById(R.id.edtTel);
		submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
		return rootView;
	}

}
