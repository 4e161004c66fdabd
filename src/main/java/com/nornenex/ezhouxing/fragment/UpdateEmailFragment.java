/*
 * Displays the current user's email and refreshes it when an email change succeeds. The view reads
 * the address from UserAccountManager's current user when created. The button starts a follow-up
 * action with a title. The fragment listens on the default EventBus between onCreateView and
 * onDestroyView for an IntHolder carrying 4003, which UpdateEmailNextFragment posts after a
 * successful change, and then rereads the current user.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;

import de.greenrobot.event.EventBus;

public class UpdateEmailFragment extends BaseFragment{
	
	public static UpdateEmailFragment newInstance() {
        return new UpdateEmailFragment();
    }
	
	TextView emailText;
	TextView updateButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_update_email, container, false);
		// Registration here is paired with the unregister in onDestroyView, so events arrive only
		// while a view exists and emailText is set.
		EventBus.getDefault().register(this);
		UserInfo userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
		emailText = (TextView)rootView.findViewById(R.id.tvEmail);
		emailText.setText(userInfo.userEmail);
		updateButton = (TextView)rootView.findViewById(R.id.tvUpdate);
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes Action(18) with the title string to the base class, which decides what
				// screen is opened.
				startActionWithTitle(new Action(18), "修改邮箱地址");
			}
		});
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
	
	/**
	 * Called on the main thread for every posted event; only an IntHolder whose value is 4003
	 * triggers a refresh, and all other objects are ignored.
	 */
	public void onEventMainThread(Object object){
		if(object instanceof IntHolder){
			if(((IntHolder)object).value == 4003){
				UserInfo userInfo = UserAccountManager.getInstance(getContext()).getCurrentUser();
				emailText.setText(userInfo.userEmail);
			}
		}
		
	}
}
