/*
 * Shows the current user's userName, userRealName, userIdNo and userPhone, read once from
 * UserAccountManager when the view is created, plus an underlined service-contact text that starts
 * Action 26 through startActionIfLoggedIn.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;

public class PersonProfileFragment extends BaseFragment {
	
	TextView nameView;
	
	TextView realNameView;
	
	TextView cardNumView;
	
	TextView telView;
	
	public static PersonProfileFragment newInstance() {
		return new PersonProfileFragment();
	}
	
	/**
	 * Reads the current user at call time; the four TextView fields must already be bound, which
	 * is why onCreateView calls this last.
	 */
	private void fillUserInfo() {
		UserInfo user = UserAccountManager.getInstance(getContext()).getCurrentUser();
		nameView.setText(user.userName);
		realNameView.setText(user.userRealName);
		cardNumView.setText(user.userIdNo);
		telView.setText(user.userPhone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_person_profile, container, false);
		nameView = (TextView) view.findViewById(R.id.tvName);
		realNameView = (TextView) view.findViewById(R.id.tvRealName);
		cardNumView = (TextView) view.findViewById(R.id.tvCardNum);
		telView = (TextView) view.findViewById(R.id.tvTel);
		
		TextView serviceContactText = (TextView) view.findViewById(R.id.tvServiceContact);
		// Wrapping the string in u tags and parsing it with Html.fromHtml makes it render
		// underlined.
		serviceContactText.setText(Html.fromHtml("<u>" + getString(R.string.service_contact) + "</u>"));
		serviceContactText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActionIfLoggedIn(new Action(26), "帮助与关于", false);
			}
		});

		fillUserInfo();
		return view;
	}
}
