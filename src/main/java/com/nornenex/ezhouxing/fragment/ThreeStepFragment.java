/*
 * Shows a swipeable series of full-screen launch images with a row of indicator dots, then
 * replaces itself with the login screen. onCreateView records a first-start flag and builds the
 * pager from the launchScreenIds array. It then adds one dot per image and wires a page listener
 * that moves the highlight and shows the enter button on the last page. The dot row's tag carries
 * the highlighted index between page events, so the listener can clear the old dot without
 * scanning the row. Tapping enter swaps a LoginFragment into the same container this fragment's
 * view was placed in.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenex.ezhouxing.ui.view.GenericViewPager;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.ResourceUtil;

public class ThreeStepFragment extends BaseFragment
{
    /**
     * Drawable ids are resolved by name once, when the class loads; the array length drives the
     * page count, the number of dots and which page counts as last.
     */
    private static final int[] launchScreenIds = new int[] { ResourceUtil.getDrawableId("launchscreen1"),
            ResourceUtil.getDrawableId("launchscreen2"), ResourceUtil.getDrawableId("launchscreen3") };

    /**
     * Replaces whatever fragment occupies containerId with a new LoginFragment and commits without
     * adding to the back stack, so back does not return to these pages.
     */
    public void goToLogin(int containerId)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(containerId, new LoginFragment());
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // Inflated with a null root, so the XML root's layout params are dropped; they are set
        // explicitly just before returning.
        RelativeLayout root = (RelativeLayout)inflater.inflate(ResourceUtil.getLayoutId("fragment_three_step"), null);
        // The first_start flag is written as soon as the view is built, whether or not the user
        // ever reaches the enter button.
        DataStore.setInternalData(getContext(), "first_start", "1");

        // The id of the container passed in is reused later as the replace target, so the fragment
        // must be attached to a container view here, with parent not null.
        final int containerId = parent.getId();

        final Button enter = (Button)root.findViewById(ResourceUtil.getViewId("btnUpdateEnter"));
        final GenericViewPager pager = (GenericViewPager)root.findViewById(ResourceUtil.getViewId("flUpdateFliper"));
        final LinearLayout navLayout = (LinearLayout)root.findViewById(ResourceUtil.getViewId("llAdvsNav"));

        // Each page is a fresh ImageView created on demand and removed on destroy;
        // isViewFromObject works because the page object returned is the view itself.
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView((View)object);
            }

            @Override
            public int getCount()
            {
                return launchScreenIds.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                ImageView iv = new ImageView(getContext());
                // Set as a background, so the image stretches to the page size; the FIT_XY scale
                // type only affects a source drawable.
                iv.setBackgroundResource(launchScreenIds[position]);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                container.addView(iv);
                return iv;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }
        });

        // the nav layout's tag holds the index of the currently highlighted dot
        for(int i = 0; i < launchScreenIds.length; i++)
        {
            ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams lp = null;
            // The first dot starts selected and the tag starts at 0 to match the pager's initial
            // page; later dots get a 10-pixel left gap to space them out.
            if (i == 0)
            {
                navLayout.setTag(Integer.valueOf(i));
                iv.setBackgroundResource(ResourceUtil.getDrawableId("loading_point_selected"));
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            else
            {
                iv.setBackgroundResource(ResourceUtil.getDrawableId("loading_point"));
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 10;
            }
            navLayout.addView(iv, lp);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {}

            @Override
            public void onPageSelected(int position)
            {
                // Reads the last highlighted index from the tag, highlights the new dot, then
                // resets the old one. Example: on moving from page 0 to page 1, dot 1 becomes
                // selected and dot 0 plain.
                int previousIndex = ((Integer)navLayout.getTag()).intValue();
                navLayout.getChildAt(position)
                        .setBackgroundResource(ResourceUtil.getDrawableId("loading_point_selected"));
                navLayout.getChildAt(previousIndex).setBackgroundResource(ResourceUtil.getDrawableId("loading_point"));
                // With three images the button shows only at index 2 and is hidden again when
                // swiping back.
                if (position == launchScreenIds.length - 1)
                {
                    enter.setVisibility(View.VISIBLE);
                }
                else
                {
                    enter.setVisibility(View.GONE);
                }
                // Stored last so the next selection event knows which dot to clear.
                navLayout.setTag(Integer.valueOf(position));
            }
        });

        enter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToLogin(containerId);
            }

        });

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Only superclass state is saved; on recreation onCreateView runs again and the dot tag
     * restarts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

}
