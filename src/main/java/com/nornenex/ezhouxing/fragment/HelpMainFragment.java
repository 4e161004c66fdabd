/*
 * Builds a help screen whose five rows share one click listener that dispatches by view id.
 * Depending on the row, it opens an in-app action, shows a call dialog, copies a number and offers
 * to launch a chat app, or opens a help-centre web page. onCreateView inflates the layout, shows
 * the app's versionName when package info is available, and attaches the listener to each row, so
 * no row responds before that method has run. The listener holds no state, and each branch starts
 * its own independent flow.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;

public class HelpMainFragment extends BaseFragment
{
	LinearLayout aboutLayout;
	LinearLayout callLayout;
	LinearLayout centerLayout;
	LinearLayout messageLayout;
	LinearLayout qqLayout;
	/**
	 * One listener serves every row, and any id it does not match falls to default and does
	 * nothing.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View itemView)
		{
			switch (itemView.getId())
			{
			case R.id.liAbout:
				startActionWithTitle(new Action(27), "关于");
				break;

			case R.id.liCall:
				callService();
				break;

			case R.id.liQQ:
				openQQ();
				break;
			case R.id.liCenter:
				// The help-centre page goes through a generic action that carries the URL in arg3
				// and a string-resource title in arg4, instead of the startActionWithTitle helper
				// used by the other rows.
				Action action = new Action(1001);
				action.arg3 = ApiConfig.helpListUrl;
				action.arg4 = getString(R.string.title_my_help_center);
				startAction(action);
				break;

			case R.id.liMessage:
				startActionWithTitle(new Action(36), "消息设置");
				break;

			default:
				break;
			}
		};
	};

	public static HelpMainFragment newInstance()
	{
		return new HelpMainFragment();
	}

	private void callService()
	{

		// The layout is inflated with a null parent because the dialog supplies its own container,
		// so layout params on the XML root are ignored.
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help_call_dialog, null);
		DialogUtil.showViewPositiveDialog(getContext(), contentView, "拨打", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// ACTION_CALL places the call directly instead of opening the dialer, so it runs
				// only after the dialog's positive button is pressed, and it needs the call
				// permission to be granted.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		});
	}

	private void copyToClipboard(String content)
	{
		// getActivity() must be non-null here, so this works only while the fragment is attached;
		// setText replaces the clipboard's current content with plain text.
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(content);
	}

	private void openQQ()
	{
		// The number is copied before the dialog appears, so it stays on the clipboard even if the
		// dialog is dismissed.
		copyToClipboard("123456789");
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help_qq_dialog, null);
		DialogUtil.showViewPositiveDialog(getContext(), contentView, "去QQ", new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{

				// The first package id is tried, then the second, and a toast is shown if neither
				// is installed; a launch intent is requested only after getPackageInfo found that
				// package.
				PackageInfo pinfo = CommonUtils.getPackageInfo(getContext(), "com.tencent.mobileqq");
				if (pinfo != null)
				{
					PackageManager pkManager = getContext().getPackageManager();
					Intent launchIntent = pkManager.getLaunchIntentForPackage("com.tencent.mobileqq");
					startActivity(launchIntent);
				}
				else if (CommonUtils.getPackageInfo(getContext(), "com.tencent.qqlite") != null)
				{
					PackageManager pkManager = getContext().getPackageManager();
					Intent launchIntent = pkManager.getLaunchIntentForPackage("com.tencent.qqlite");
					startActivity(launchIntent);
				}
				else
					DialogUtil.showToast(getContext(), "您可能尚未安装手机QQ应用！");
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_help_main, container, false);
		TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
		PackageInfo packageInfo = CommonUtils.getAppPackageInfo(getContext());
		// When the package-info lookup returns null, the version text keeps its layout default.
		if (packageInfo != null)
			tvVersion.setText(packageInfo.versionName);
		aboutLayout = (LinearLayout) rootView.findViewById(R.id.liAbout);
		aboutLayout.setOnClickListener(itemClickListener);
		callLayout = (LinearLayout) rootView.findViewById(R.id.liCall);
		callLayout.setOnClickListener(itemClickListener);

		qqLayout = (LinearLayout) rootView.findViewById(R.id.liQQ);
		qqLayout.setOnClickListener(itemClickListener);

		centerLayout = (LinearLayout) rootView.findViewById(R.id.liCenter);
		centerLayout.setOnClickListener(itemClickListener);

		messageLayout = (LinearLayout) rootView.findViewById(R.id.liMessage);
		messageLayout.setOnClickListener(itemClickListener);
		return rootView;
	}

}
