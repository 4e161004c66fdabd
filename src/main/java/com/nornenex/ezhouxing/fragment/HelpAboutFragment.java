/*
 * Shows the app's version name, taken from the package info that CommonUtils.getAppPackageInfo
 * returns.
 */
package com.nornenex.ezhouxing.fragment;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.util.CommonUtils;

public class HelpAboutFragment extends BaseFragment {
    public static HelpAboutFragment newInstance() {
        return new HelpAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_about, container, false);

        TextView textView = (TextView) view.findViewById(R.id.tvVersion);

        PackageInfo info = CommonUtils.getAppPackageInfo(getContext());
        // When no package info is returned, the version view keeps whatever text the layout gives
        // it.
        if (info != null)
            textView.setText(info.versionName);

        return view;
    }
}
