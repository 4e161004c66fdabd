/*
 * Inflates the news detail layout, sets the shared title bar text and keeps the title, time,
 * content and image views in fields. Nothing is loaded from the network.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;

public class DiscoverNewsDetailFragment extends BaseFragment {

    private View rootView;
    private TextView titleView;
    private TextView timeView;
    private TextView contentView;
    private ImageView imageView;

    public static DiscoverNewsDetailFragment newInstance() {
        return new DiscoverNewsDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_discover_news_detail, container, false);
        // tvGenericTitle is the title bar id that the Discover fragments share; each screen sets
        // its own fixed text on it.
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvGenericTitle);
        tvTitle.setText("创新平台示例");
        // These lookups run on each onCreateView, so the fields always point into the current
        // rootView.
        titleView = (TextView) rootView.findViewById(R.id.tvNewsTitle);
        timeView = (TextView) rootView.findViewById(R.id.tvNewsTime);
        contentView = (TextView) rootView.findViewById(R.id.tvNewsContent);
        imageView = (ImageView) rootView.findViewById(R.id.ivQualification);
        return rootView;
    }
}
