/*
 * Shows one fragment, chosen by FragmentFactory from the Action in the EXTRA_ACTION intent extra,
 * under a toolbar. The toolbar shows EXTRA_TITLE_NAME and is hidden when that title is empty or
 * action.what is 1. A positive action.arg2 names a string resource for an underlined command
 * button that calls the fragment's onRetry. The back key goes to the fragment's handleBack first.
 */
package com.nornenex.ezhouxing.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.fragment.BaseFragment;
import com.nornenex.ezhouxing.fragment.FragmentFactory;
import com.nornenex.ezhouxing.util.ResourceUtil;

/**
 * 根据传入的 Action 创建并显示对应的页面。
 */
public class GenericActivity extends BaseActivity {
	private Action action;
	private BaseFragment fragment;

	@Override
	public Resources getResources() {
		// 使用默认配置，忽略系统字体缩放等设置
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics() );
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId("generic"));
		action = (Action) getIntent().getSerializableExtra("EXTRA_ACTION");
		if (action == null) {
			// Without an Action no fragment can be chosen, so creation fails at once.
			throw new IllegalArgumentException("error calling in index");
		}

		String title = getIntent().getStringExtra("EXTRA_TITLE_NAME");
		View headerView = findViewById(ResourceUtil.getViewId("llgenericToolbar"));
		findViewById(ResourceUtil.getViewId("back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		TextView viewTitle = (TextView) findViewById(ResourceUtil.getViewId("title"));
		if (!TextUtils.isEmpty(title)) {
			viewTitle.setText(title);
		} else {
			headerView.setVisibility(View.GONE);
		}
		if (action.what == 1) {
			headerView.setVisibility(View.GONE);
		}
		// 重建时沿用系统恢复的页面，不再另加一个
		fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(ResourceUtil.getViewId("content"));
		if (fragment == null) {
			fragment = FragmentFactory.createFragment(action);
			getSupportFragmentManager().beginTransaction().add(ResourceUtil.getViewId("content"), fragment).commit();
		}

		TextView cmdButton = (TextView) findViewById(ResourceUtil.getViewId("btnCmd"));
		// arg2 is used as a string resource id; at 0 or below the button keeps its layout
		// visibility and gets no listener.
		if (action.arg2 > 0) {
			cmdButton.setText(Html.fromHtml("<u>"+getResources().getString(action.arg2)+"</u>"));
			cmdButton.setVisibility(View.VISIBLE);
			cmdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fragment.onRetry();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A true result means the fragment consumed back and the activity stays open.
			if (fragment.handleBack())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
