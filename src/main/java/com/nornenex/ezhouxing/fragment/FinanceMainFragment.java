/*
 * Builds a row of category tabs from the server's category list and shows one FinanceSubFragment
 * per category below it, switching between them with hide and show. onCreateView shows a loading
 * view and calls loadCategories. Its success callback fills the background arrays and tabs,
 * creates the sub-fragments, selects currentIndex and swaps in the root view. Tabs, background
 * arrays and subFragments share index positions, and selectTab relies on all three being filled
 * first.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.BorrowApi;
import com.nornenex.ezhouxing.bean.CategoryNode;
import com.nornenex.ezhouxing.net.HttpCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 理财模块主界面
 * 
 */
public class FinanceMainFragment extends BaseFragment {

    private List<TextView> tabViews = new ArrayList<TextView>();
    private List<BaseFragment> subFragments = new ArrayList<BaseFragment>();

    private LinearLayout categoryLayout;
    private View rootView;
    private List<CategoryNode> categories;

    /**
     * Per-tab drawables for the unselected (blue) and selected (white) states, sized to the
     * category count and indexed like tabViews.
     */
    private int[] blueBackgrounds;
    private int[] whiteBackgrounds;

    /**
     * The index is stored as the tab's tag and read back on click to pick the sub-fragment; a tab
     * starts with its blue background until highlightTab runs.
     */
    private TextView createTab(int index, String text) {
        final TextView tab = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.navigator_width),
                getResources().getDimensionPixelSize(R.dimen.navigator_height));
        tab.setLayoutParams(params);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tab.setGravity(Gravity.CENTER);
        tab.setText(text);
        tab.setBackgroundResource(blueBackgrounds[index]);
        tab.setTag(index);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab((Integer) tab.getTag());
            }
        });
        return tab;
    }

    public static FinanceMainFragment newInstance() {
        return new FinanceMainFragment();
    }

    /**
     * Only the selected tab gets the white background and dark text, and every other tab is reset,
     * so after any switch exactly one tab is highlighted.
     */
    private void highlightTab(int index) {
		if (tabViews != null && !tabViews.isEmpty()) {
			for (int i = 0; i < tabViews.size(); i++) {
				TextView tabView = tabViews.get(i);
				if (i == index) {
					tabView.setTextColor(getResources().getColor(
							R.color.my_info_light_black));
					tabView.setBackgroundResource(whiteBackgrounds[i]);
				} else {
					tabView.setTextColor(getResources().getColor(
							R.color.generic_white_color));
					tabView.setBackgroundResource(blueBackgrounds[i]);
				}
			}
		}
	}

	private void loadCategories() {
		// Clearing first keeps tabs from doubling if categories are loaded again.
		tabViews.clear();
		categoryLayout.removeAllViews();

		BorrowApi.getInstance(getContext()).loadCategories(
				new HttpCallback<List<CategoryNode>>() {
					@Override
					public void onFailure(String errCode, String msg) {
						getContentLayout().removeAllViews();
						getContentLayout().addView(createFailureView());
					}

					@Override
					public void onSuccess(List<CategoryNode> result) {
						if (result != null && !result.isEmpty()) {
							categories = result;
							blueBackgrounds = new int[result.size()];
							whiteBackgrounds = new int[result.size()];
							for (int i = 0; i < result.size(); i++) {
								// The first tab gets the left shape, the last gets the right
								// shape, and the rest get the center shape. With two categories
								// that is left then right; a single category gets only the left
								// shape because the first test wins.
								if (i == 0) {
									blueBackgrounds[i] = R.drawable.shape_blue_left;
									whiteBackgrounds[i] = R.drawable.shape_white_left;
								} else if (i == result.size() - 1) {
									blueBackgrounds[i] = R.drawable.shape_blue_right;
									whiteBackgrounds[i] = R.drawable.shape_white_right;
								} else {
									blueBackgrounds[i] = R.drawable.shape_blue_center;
									whiteBackgrounds[i] = R.drawable.shape_white_center;
								}
								TextView tabView = createTab(i, result.get(i).getLabel());
								tabViews.add(tabView);
								categoryLayout.addView(tabView);
							}

							// Sub-fragments must exist before selectTab, which returns early while
							// subFragments is empty.
							createSubFragments();
							selectTab(currentIndex);

							getContentLayout().removeAllViews();
							getContentLayout().addView(rootView);
						} else {
							getContentLayout().removeAllViews();
							getContentLayout().addView(createEmptyView());
						}
					}
				});
	}

	/**
	 * Index of the sub-fragment shown now. It starts at 0, so on the first selectTab the current
	 * and target fragments are the same and that fragment is simply added.
	 */
	private int currentIndex = 0;
	private void selectTab(int index) {
		if (subFragments.isEmpty()) {
            return;
        }
        // No transaction is started when there is no activity or it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Fragment currentFragment = subFragments.get(currentIndex);
        Fragment targetFragment = subFragments.get(index);
        
        currentIndex = index;

		highlightTab(index);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // Three cases: if the current fragment is added and the target is new, hide and add; if
        // neither is added (the first call), just add; otherwise hide the current one and show the
        // target. commitAllowingStateLoss lets the switch run even after state has been saved.
        if (currentFragment.isAdded() && !targetFragment.isAdded()) {
            transaction.hide(currentFragment)
                    .add(R.id.flMainContent, targetFragment)
                    .commitAllowingStateLoss();
        } else if (!currentFragment.isAdded() && !targetFragment.isAdded()) {
            transaction.add(R.id.flMainContent, targetFragment).commitAllowingStateLoss();
        } else {
            transaction.hide(currentFragment).
                    show(targetFragment).
                    commitAllowingStateLoss();
        }
	}

	private void createSubFragments() {
		subFragments.clear();
		if (categories != null && !categories.isEmpty()) {
			for (CategoryNode categoryNode : categories) {
				FinanceSubFragment fragment = FinanceSubFragment
						.newInstance(categoryNode);
				subFragments.add(fragment);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 // The tab row lives in rootView, but contentLayout is returned; rootView replaces the
    	 // loading view only after categories load.
    	 rootView = inflater.inflate(R.layout.layout_main_finance, container, false);

    	categoryLayout = (LinearLayout) rootView.findViewById(R.id.llCategory);

	    getContentLayout().addView(createLoadingView());
	    loadCategories();

		return contentLayout;
    }
}
