/*
 * Shows the static experience layout. onCreateView inflates it without attaching it to the
 * container and returns it; the fragment holds no fields and loads no data.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.R;

public class ExperienceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_experience, container, false);
    }

}
