/*
 * Inflates the help centre layout and attaches one shared click listener to five row layouts.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenex.ezhouxing.R;

public class HelpCenterFragment extends BaseFragment {
    /**
     * Row views found in onCreateView and kept as fields; each gets the same clickListener.
     */
    LinearLayout registerLayout;
    LinearLayout chargeLayout;
    LinearLayout cashLayout;
    LinearLayout investLayout;
    LinearLayout memberLayout;

    /**
     * A single listener instance is shared by all five rows and tells them apart by the clicked
     * view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }
        }
    };

    public static HelpCenterFragment newInstance() {
        return new HelpCenterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_center, container, false);
        // Every row is found and wired the same way; if an id were missing from the layout,
        // findViewById would return null and the setOnClickListener call would throw.
        registerLayout = (LinearLayout) view.findViewById(R.id.liRegister);
        registerLayout.setOnClickListener(clickListener);

        chargeLayout = (LinearLayout) view.findViewById(R.id.liCharge);
        chargeLayout.setOnClickListener(clickListener);

        cashLayout = (LinearLayout) view.findViewById(R.id.liCash);
        cashLayout.setOnClickListener(clickListener);

        investLayout = (LinearLayout) view.findViewById(R.id.liInvest);
        investLayout.setOnClickListener(clickListener);

        memberLayout = (LinearLayout) view.findViewById(R.id.liMember);
        memberLayout.setOnClickListener(clickListener);
        return view;
    }
}
