/*
 * Shows the lists for one category. Without child categories it places a single
 * FinanceListFragment in a frame; otherwise it puts one FinanceListFragment per child in a
 * ViewPager with a TabLayout. buildPages fills titles and fragments in child order, the pager
 * adapter reads them by position, and setupTabs gives each tab a custom view tagged with its
 * index. Selecting a tab moves the pager to that index and sets a sort arrow on its text, and
 * unselecting it clears the arrow.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.CategoryNode;

import java.util.ArrayList;
import java.util.List;

public class FinanceSubFragment extends BaseFragment {

    private View rootView;
    private CategoryNode category;

    private List<String> titles;
	private List<BaseFragment> fragments;
    private ViewPager viewPager;

    /**
     * getCount reads the child list, while pages and titles come from lists that buildPages fills
     * from the same children, so buildPages must run before this adapter is set.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        public SampleFragmentPagerAdapter(FragmentManager fragmentManager, Context context){
            super(fragmentManager);  
        }
		public BaseFragment getPage(int position) {
			return fragments.get(position);
		}
        @Override
        public int getCount() {
            return category.getChildren().size();
        }
        @Override
        public Fragment getItem(int position) {
            return getPage(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);  
        }
    }

    public static FinanceSubFragment newInstance(CategoryNode category) {
        FinanceSubFragment fragment = new FinanceSubFragment();
        // The category is passed as a serializable argument and read back in onCreateView.
        fragment.setSerializableArgument(category);

        return fragment;
    }
    
    private void buildPages() {
		fragments = new ArrayList<BaseFragment>();
		titles = new ArrayList<String>();
		for (CategoryNode child : category.getChildren()) {
			titles.add(child.getLabel());
			// Each page lists the parent category's value with the child's value as the sort
			// field.
			FinanceListFragment page = FinanceListFragment.newInstance(
					category.getValue(), child.getValue());
			fragments.add(page);
		}
	}
    
	/**
	 * The index comes from the string tag set in setupTabs and moves the pager. Tab 0 gets no
	 * arrow, tab 1 gets an up arrow, and any later tab gets a down arrow; both drawables take the
	 * down icon's size.
	 */
	private void updateTabArrow(TabLayout.Tab tab) {
		Drawable downDrawable = getResources().getDrawable(R.drawable.sort_down);
		Drawable upDrawable = getResources().getDrawable(R.drawable.sort_up);
		
		int height = downDrawable.getIntrinsicHeight();
		int width = downDrawable.getIntrinsicWidth();
		
		// setCompoundDrawables needs bounds set on each drawable, so both are given the same box
		// here.
		downDrawable.setBounds(0, 0, width, height);
		upDrawable.setBounds(0, 0, width, height);
		
		//获得子View的textView，使其加上一个三角符号的图标品  
		TextView tabView = (TextView) ((LinearLayout) tab.getCustomView()).getChildAt(0);  

		Integer index = Integer.valueOf(tabView.getTag().toString());
		viewPager.setCurrentItem(index);

		if (index == 0) {
			tabView.setCompoundDrawables(null, null, null, null);
		} else if (index == 1) {
			tabView.setCompoundDrawables(null, null, upDrawable, null);
		} else {
			tabView.setCompoundDrawables(null, null, downDrawable, null);
		}
	}
    
	private void setupTabs(TabLayout tabLayout) {
		int index = 0;
		for (CategoryNode child : category.getChildren()) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);  
		    TextView tab = (TextView) view.findViewById(R.id.tab);
			
			tab.setText(child.getLabel());  
			// Stored as a string and parsed in updateTabArrow; the listeners reach this TextView
			// as child 0 of the custom view.
			tab.setTag("" + index);
			// The tabs already exist because setupWithViewPager created one per page, so setupTabs
			// must run after it.
			tabLayout.getTabAt(index).setCustomView(view);
			index++;
		}
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				TextView tabView = (TextView) ((LinearLayout) tab.getCustomView()).getChildAt(0);  
				tabView.setCompoundDrawables(null, null, null, null);
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				updateTabArrow(tab);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// Applied directly because tab 0 was already selected before the listener was set.
		updateTabArrow(tabLayout.getTabAt(0));
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 category = (CategoryNode) getSerializableArgument();
    	 rootView = inflater.inflate(R.layout.fragment_finance_list, container, false);
    	 FrameLayout contentFrame = (FrameLayout) rootView.findViewById(R.id.content);
         viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
         // Keeps up to three pages on each side of the current one alive, so their loaded lists
         // survive swiping.
         viewPager.setOffscreenPageLimit(3);
         TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
         // Without child categories, a single list with empty category and sort is placed in
         // R.id.content through the child fragment manager.
         if (category == null || category.getChildren() == null || category.getChildren().isEmpty()) {
        	 viewPager.setVisibility(View.GONE);
        	 tabLayout.setVisibility(View.GONE);
        	 contentFrame.setVisibility(View.VISIBLE);
             
        	 getChildFragmentManager()
        	 	.beginTransaction()
        	 	.replace(R.id.content, FinanceListFragment.newInstance("", ""))
        	 	.commitAllowingStateLoss();
         } else {
        	 viewPager.setVisibility(View.VISIBLE);
        	 tabLayout.setVisibility(View.VISIBLE);
        	 contentFrame.setVisibility(View.GONE);
        	 
        	 buildPages();
        	 viewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager(), getContext()));
        	 tabLayout.setupWithViewPager(viewPager);
        	 
        	 setupTabs(tabLayout);
         }

        return rootView;
    }
    
}
