/*
 * Shows reward lists as tabs, one per category fetched from the server, each with its own child
 * fragment. onCreateView shows a loading view and calls loadTabs; on a non-empty reply buildTabs
 * creates a NavigatorTab and a MyRewardListFragment per category and selects the first, then the
 * prepared view replaces the loading view. selectTab checks one tab, and switchFragment shows its
 * fragment in R.id.flContent, adding each child on first use and hiding the previous one.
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

public class MyRewardFragment extends BaseFragment {
    // UI references.
    LinearLayout tabLayout;

    /**
     * Holds the tab strip and the fragment container; shown only after the tabs are built.
     */
    private View contentView;
    private List<NavigatorTab> tabViews;

    /**
     * Parallel to tabViews: entry i is the list for the tab at index i.
     */
    private List<BaseFragment> tabFragments;
    /**
     * Index of the child last shown; switchFragment hides the fragment at this index.
     */
    private int currentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_my_reward, container, false);

        tabLayout = (LinearLayout) contentView.findViewById(R.id.layoutTab);

        getContentLayout().addView(createLoadingView());
        loadTabs();

        return contentLayout;
    }


    /**
     * Checks only the tab at index and unchecks the rest; switchFragment runs once, and not at all
     * if index is out of range.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabViews.size(); ++i) {
            if (i == index) {
                tabViews.get(i).setChecked(true);
                switchFragment(index);
            } else {
                tabViews.get(i).setChecked(false);
            }
        }
    }

    private void buildTabs(List<CategoryNode> categories) {
        tabFragments = new ArrayList<BaseFragment>();
        tabViews = new ArrayList<NavigatorTab>();

        for (int i = 0; i < categories.size(); ++i) {
            CategoryNode node = categories.get(i);

            NavigatorTab tab = new NavigatorTab(this.getContext(), node.getLabel());
            // A copy of i is captured so each listener selects its own tab.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabViews.add(tab);
            tabLayout.addView(tab);

            // Each child gets its category value; children are created here but added only when
            // first selected.
            BaseFragment fragment = MyRewardListFragment.newInstance(node.getValue());
            tabFragments.add(fragment);
        }

        // On first selection currentIndex is 0, so the "from" and "to" fragments are the same.
        // Neither is added yet, so the branch runs that replaces what an earlier view left.
        selectTab(0);
    }

    public static MyRewardFragment newInstance() {
        return new MyRewardFragment();
    }

    private void loadTabs() {
        UserAccountManager.getInstance(getContext()).loadRewardCategories(new HttpCallback<List<CategoryNode>>() {

            @Override
            public void onSuccess(List<CategoryNode> data) {
                if (data == null || data.isEmpty()) {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(createEmptyView());
                } else {
                    buildTabs(data);
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(contentView);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                getContentLayout().removeAllViews();
                getContentLayout().addView(createFailureView());
            }
        });
    }

    private void switchFragment(int index) {

        // Without an activity the switch is skipped and currentIndex keeps its old value.
        if (getActivity() != null) {
            Fragment fromFragment = this.tabFragments.get(currentIndex);
            Fragment toFragment = this.tabFragments.get(index);
            // Safe to update before committing because fromFragment is already captured.
            currentIndex = index;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Tapping tab 1 from tab 0 the first time hides 0 and adds 1; commitAllowingStateLoss
            // lets these commits go through even after the state has been saved.
            if (fromFragment.isAdded() && !toFragment.isAdded()) {
                transaction
                        .hide(fromFragment)
                        .add(R.id.flContent, toFragment).commitAllowingStateLoss();
            } else if (!fromFragment.isAdded() && !toFragment.isAdded()) {
                transaction
                        .replace(R.id.flContent, toFragment)
                        .commitAllowingStateLoss();
            } else {
                // Reached once the target was added before, so it is shown again rather than
                // recreated, keeping its loaded rows.
                transaction
                        .hide(fromFragment)
                        .show(toFragment)
                        .commitAllowingStateLoss();
            }
        }
    }
}
