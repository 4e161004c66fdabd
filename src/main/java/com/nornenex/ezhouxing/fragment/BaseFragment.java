/*
 * Supplies the shared helpers that the app's fragments build on: a lazily built full-screen
 * container, simple loading, empty and failure views, and launchers that wrap an Action and a
 * title into an Intent for GenericActivity. reload detaches and re-attaches the fragment so its
 * view is rebuilt, and the failure view's retry tap calls it. getContext is overridden so these
 * helpers still get a Context after the fragment has left its activity, falling back to the one
 * recorded in onAttach and then to the application instance.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.MyApplication;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.ui.GenericActivity;
import com.nornenex.ezhouxing.util.DeviceInfo;
import com.nornenex.ezhouxing.util.ResourceUtil;

import java.io.Serializable;

public abstract class BaseFragment extends Fragment {
	protected LinearLayout contentLayout;
	private boolean reloading = false;// 标记变量，防止fragment重复加载
	/**
	 * Context recorded in onAttach; getContext returns it once super.getContext() yields null.
	 */
	private Context context;

	public LinearLayout getContentLayout() {
		// Built once and cached; reload sets the field to null so the next call after the view is
		// rebuilt creates a fresh layout.
		if (contentLayout == null) {
			contentLayout = new LinearLayout(context);
			contentLayout.setGravity(Gravity.CENTER);
			contentLayout.setBackgroundColor(getResources().getColor(R.color.menu_text_press));
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// 设置fragment的背景图片
			contentLayout.setBackgroundResource(ResourceUtil.getDrawableId("fragment_bg"));
		}
		return contentLayout;
	}

	public View createTextView(String text) {
		TextView tv = new TextView(getContext());
		tv.setTextColor(Color.BLACK);
		tv.setText(text);
		return tv;
	}

	public void onRetry() {
	}

	/**
	 * 刷新整个fragment
	 */
	public void reload() {
		// Detaching and attaching in one transaction tears down and re-creates this fragment's
		// view, so onCreateView runs again; without a fragment manager nothing happens.
		if (getFragmentManager() != null && !reloading) {
			reloading = true;
			FragmentTransaction tr = getFragmentManager().beginTransaction();
			// Cleared before the transaction so getContentLayout does not hand back the layout of
			// the old view.
			contentLayout = null;
			tr.detach(this);
			tr.attach(this).commit();
			reloading = false;
		}
	}

	/**
	 * 开启action
	 * 
	 * @param action
	 */
	public void startAction(Action action) {
		startActionWithTitle(action, "");
	}

	public void startActionWithTitleRes(Action action, int titleResId) {
		startActionWithTitle(action, getContext().getResources().getString(titleResId));
	}

	/**
	 * 开启action
	 * 
	 * @param action
	 * @param withNewTitle
	 */
	public void startActionWithTitle(Action action, String withNewTitle) {
		// With no activity there is nothing to start from, so the call is ignored.
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_TITLE_NAME", withNewTitle);
			intent.putExtra("EXTRA_ACTION", action);
			intent.setClass(getContext(), GenericActivity.class);
			startActivity(intent);

			getActivity().overridePendingTransition(ResourceUtil.getAnimId("dialog_enter"), ResourceUtil.getAnimId("dialog_exit"));
		}
	}

	/**
	 * 开启action
	 * 
	 * @param action
	 * @param withNewTitle
	 * @param bundle
	 */
	public void startActionWithBundle(Action action, String withNewTitle, Bundle bundle) {
		if (getActivity() != null) {
			Intent intent = new Intent();
			// Bundle extras go in first, so an EXTRA_TITLE_NAME or EXTRA_ACTION key inside the
			// bundle is overwritten by the values put below.
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			intent.putExtra("EXTRA_TITLE_NAME", withNewTitle);
			intent.putExtra("EXTRA_ACTION", action);
			intent.setClass(getContext(), GenericActivity.class);
			startActivity(intent);

			getActivity().overridePendingTransition(ResourceUtil.getAnimId("dialog_enter"), ResourceUtil.getAnimId("dialog_exit"));
		}
	}

	public void startActionIfLoggedIn(Action action, String titleName,
			boolean loginRequired) {
		// When login is required and UserAccountManager reports no login, the requested action is
		// dropped and Action(1) is started with an empty title instead.
		if (!loginRequired || UserAccountManager.isLoggedIn(context)) {
			startActionWithTitle(action, titleName);
		} else {
			startAction(new Action(1));
		}
	}

	/**
	 * Install a Serializable Argument to this Fragment.
	 * 
	 * @param object
	 */
	public void setSerializableArgument(Serializable object) {
		// Reuses the existing Bundle so other arguments survive; only the SERIALIZABLE key is
		// replaced.
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
		}
		arguments.putSerializable("SERIALIZABLE", object);
		super.setArguments(arguments);
	}

	/**
	 * Call to retrieve a Serializable Argument for this Fragment.
	 */
	public Serializable getSerializableArgument() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			return arguments.getSerializable("SERIALIZABLE");
		}
		return null;
	}

	public View createFailureView() {
		View failureView = LayoutInflater.from(getContext()).inflate(
				ResourceUtil.getLayoutId("generic_failure"), null);
		final View btnTryAgain = failureView.findViewById(ResourceUtil.getViewId("icon"));
		TextView tipView = (TextView) failureView
				.findViewById(ResourceUtil.getViewId("tvContent"));
		View.OnClickListener reloadClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		};

		// 如果网络不可用
		if (!DeviceInfo.hasInternet(getContext())) {
			tipView.setText(ResourceUtil.getStringId("loading_fail_network"));
		}

		// The tap target is the view with id icon; tapping it rebuilds the whole fragment through
		// reload.
		btnTryAgain.setOnClickListener(reloadClick);
		return failureView;
	}

	public View createLoadingView() {
		return LayoutInflater.from(getContext()).inflate(
				ResourceUtil.getLayoutId("page_loading"), null);
	}

	public View createEmptyView() {
		return createTextView("暂无数据");
	}

	public boolean handleBack() {
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public Context getContext() {
		// Lookup order is the attached host's context, then the one saved in onAttach, then the
		// application instance, so callbacks that finish after detach still get a Context.
		Context context = super.getContext();
		if (context == null) {
			if (this.context != null) {
				context = this.context;
			} else {
				context = MyApplication.getInstance();
			}

		}
		return context;
	}

}
