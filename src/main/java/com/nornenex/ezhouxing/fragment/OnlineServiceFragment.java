/*
 * Shows the customer service page; tapping its call row opens a confirm dialog built from a custom
 * layout, and the dialog's positive button starts a phone call.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.util.DialogUtil;

/**
 * 客服（首页第五个标签）：客服电话与QQ，点击电话一行确认后拨打
 */
public class OnlineServiceFragment extends BaseFragment {

	public static OnlineServiceFragment newInstance() {
		return new OnlineServiceFragment();
	}

	private void callService() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help_call_dialog, null);
		DialogUtil.showViewPositiveDialog(getContext(), contentView, "拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_CALL dials without showing the dialer first, so it needs the CALL_PHONE
				// permission to start.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000")));
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_online_service, container, false);
		// Only the row with id liCall reacts; the rest of the layout is static.
		rootView.findViewById(R.id.liCall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callService();
			}
		});
		return rootView;
	}
}
