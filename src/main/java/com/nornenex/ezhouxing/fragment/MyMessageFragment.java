/*
 * Builds the message center as a row of tabs with one MyMessageListFragment per category.
 * selectTab keeps exactly one tab checked and calls showFragment. showFragment swaps the child
 * fragments in flContent through getChildFragmentManager, so their lifecycle follows this
 * fragment, and it tracks the shown one in currentIndex. A loading view shows first, and an empty
 * result or an error replaces it with an empty or failure view.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.CategoryNode;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.view.NavigatorTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Message center tabs. The tab labels and values come from loadMessageCategories, and each tab is
 * backed by a MyMessageListFragment.
 */
public class MyMessageFragment extends BaseFragment {

	LinearLayout tabLayout;
	private View contentView;
	/**
	 * Parallel to tabs; the same index picks a tab and its list fragment.
	 */
	private List<BaseFragment> fragments;
	private List<NavigatorTab> tabs;
	/**
	 * Starts at 0, so the first showFragment compares the first fragment with itself.
	 */
	private int currentIndex;
	public static MyMessageFragment newInstance() {
		return new MyMessageFragment();
	}
	
	/**
	 * Unchecks every other tab; only the matching index calls showFragment.
	 */
	private void selectTab(int index) {
		for (int i = 0; i < tabs.size(); i++) {
			if (i == index) {
				tabs.get(i).setChecked(true);
				showFragment(index);
			} else {
				tabs.get(i).setChecked(false);
			}
		}
	}
	
	/**
	 * Creates both lists anew and adds tabs to tabLayout in the order the categories arrive.
	 */
	private void setupTabs(List<CategoryNode> categories) {
		fragments = new ArrayList<BaseFragment>();
		tabs = new ArrayList<NavigatorTab>();
		for (int i = 0; i < categories.size(); i++) {
			final int index = i;
			CategoryNode node = categories.get(index);
			NavigatorTab tab = new NavigatorTab(getContext(), node.getLabel());
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
			tabs.add(tab);
			tabLayout.addView(tab);
			// The category value is handed to the list fragment as its filter.
			fragments.add(MyMessageListFragment.newInstance(node.getValue()));
		}
		// Shows the first category straight away; with nothing added yet, showFragment takes its
		// replace branch.
		selectTab(0);
	}
	
	private void loadTabs() {
		UserAccountManager.getInstance(getContext()).loadMessageCategories(new HttpCallback<List<CategoryNode>>() {

			@Override
			public void onSuccess(List<CategoryNode> data) {
				// A null or empty result never builds tabs, so selectTab and showFragment are not
				// reached.
				if (data == null || data.isEmpty()) {
					getContentLayout().removeAllViews();
					getContentLayout().addView(createEmptyView());
				} else {
					// Tabs are built before contentView is attached so that it appears already
					// populated.
					setupTabs(data);
					getContentLayout().removeAllViews();
					getContentLayout().addView(contentView);
				}
			}

			@Override
			public void onFailure(String code, String msg) {
				getContentLayout().removeAllViews();
				getContentLayout().addView(createFailureView());
			}
		});
	}
	
	private void showFragment(int index) {
		// Without a host activity the switch is skipped and currentIndex stays as it was.
		if (getActivity() == null) {
			return;
		}
		Fragment lastFragment = fragments.get(currentIndex);
		Fragment currentFragment = fragments.get(index);
		currentIndex = index;
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		// On the new fragment's first show, hide the old one and add the new one. If nothing is
		// added yet, replace what an earlier view left. Otherwise just swap visibility.
		// commitAllowingStateLoss does not throw after state is saved, but the switch may be lost
		// on restore.
		if (lastFragment.isAdded() && !currentFragment.isAdded()) {
			trans.hide(lastFragment).add(R.id.flContent, currentFragment).commitAllowingStateLoss();
		} else if (!lastFragment.isAdded() && !currentFragment.isAdded()) {
			trans.replace(R.id.flContent, currentFragment).commitAllowingStateLoss();
		} else {
			trans.hide(lastFragment).show(currentFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater
				.inflate(R.layout.fragment_my_message, container, false);
		tabLayout = (LinearLayout)contentView.findViewById(R.id.layoutTab);
		getContentLayout().addView(createLoadingView());
		loadTabs();
		// Returns the BaseFragment container; loadTabs' callback later swaps its loading view for
		// contentView or an empty or failure view.
		return contentLayout;
	}

}
