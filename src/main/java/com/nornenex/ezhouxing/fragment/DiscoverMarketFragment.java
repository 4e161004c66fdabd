/*
 * Shows the static market layout. onCreateView inflates it without attaching it to the container
 * and returns it, with no data loading and no inherited content layout.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.R;

public class DiscoverMarketFragment extends BaseFragment {
    private View rootView;

    public static DiscoverMarketFragment newInstance() {
        return new DiscoverMarketFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_discover_market, container, false);

        return rootView;
    }
}
