/*
 * Base activity for the app's screens. logout unregisters it from EventBus, clears the shared
 * account's token and current user, then finishes the activity.
 */
package com.nornenex.ezhouxing.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nornenex.ezhouxing.api.UserAccountManager;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends FragmentActivity
{
	public void logout() {
		EventBus.getDefault().unregister(this);
		UserAccountManager.getInstance(BaseActivity.this).token = null;
		UserAccountManager.getInstance(BaseActivity.this).setCurrentUser(null);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

}
