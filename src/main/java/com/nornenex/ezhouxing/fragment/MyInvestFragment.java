/*
 * Builds the investment screen as one tab per category fetched by loadCategories, each backed by a
 * MyFinanceListFragment filtered on that category's value. The lists tabs and fragments are
 * parallel and share an index. selectTab checks exactly one tab and calls showFragment, which uses
 * currentIndex to hide the previous fragment and add or show the chosen one in flContent. Until
 * the categories arrive a loading view shows; no data or an error leaves an empty or failure view.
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
 * 我的投资
 */
public class MyInvestFragment extends BaseFragment {

	/**
	 * Row inside contentView that receives one NavigatorTab per category.
	 */
	LinearLayout tabLayout;
	private View contentView;
	/**
	 * Same length and order as fragments; position i in both belongs to category i.
	 */
	private List<NavigatorTab> tabs;
	private List<BaseFragment> fragments;
	/**
	 * Index of the fragment last shown; it starts at 0, so the first selectTab(0) compares the
	 * first fragment with itself.
	 */
	private int currentIndex;

	public static MyInvestFragment newInstance() {
		return new MyInvestFragment();
	}

	/**
	 * Unchecks every other tab; only the chosen index triggers showFragment.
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
	 * Creates both lists fresh and appends tabs to tabLayout in category order.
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
			// The category's value becomes the list's filter passed to loadInvestList.
			fragments.add(MyFinanceListFragment.newInstance(node.getValue()));
		}
		// Neither fragment is added yet on this first call, so showFragment takes its add-only
		// branch.
		selectTab(0);
	}

	private void loadTabs() {
		UserAccountManager.getInstance(getContext()).loadCategories(
				new HttpCallback<List<CategoryNode>>() {

					@Override
					public void onSuccess(List<CategoryNode> data) {
						// A null or empty result shows the empty view and never builds tabs, so
						// selectTab is never reached.
						if (data == null || data.isEmpty()) {
							getContentLayout().removeAllViews();
							getContentLayout().addView(createEmptyView());
						} else {
							// Tabs are built before contentView is attached so that it appears
							// already populated.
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
		// Without a host activity nothing happens and currentIndex keeps its old value.
		if (getActivity() == null) {
			return;
		}
		Fragment lastFragment = fragments.get(currentIndex);
		Fragment currentFragment = fragments.get(index);
		currentIndex = index;
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		// First visit to a tab hides the old one and adds the new one; with neither added the new
		// one is just added; otherwise visibility is swapped.
		if (lastFragment.isAdded() && !currentFragment.isAdded()) {
			trans.hide(lastFragment).add(R.id.flContent, currentFragment)
					.commitAllowingStateLoss();
		} else if (!lastFragment.isAdded() && !currentFragment.isAdded()) {
			trans.add(R.id.flContent, currentFragment).commitAllowingStateLoss();
		} else {
			trans.hide(lastFragment).show(currentFragment)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater
				.inflate(R.layout.fragment_my_invest, container, false);
		tabLayout = (LinearLayout) contentView.findViewById(R.id.layoutTab);
		getContentLayout().addView(createLoadingView());
		loadTabs();
		// Returns the BaseFragment container, whose loading view loadTabs later replaces.
		return contentLayout;
	}

}
