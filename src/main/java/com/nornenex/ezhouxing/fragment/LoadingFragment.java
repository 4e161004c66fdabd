/*
 * Shows the welcome layout, starts AppApi.fetchVersion with no callback, and after 2000 ms posts
 * an IntHolder holding 4000 on the default EventBus for its subscribers. The fragment itself
 * receives nothing back.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.util.ResourceUtil;

import de.greenrobot.event.EventBus;

public class LoadingFragment extends BaseFragment {

    private void postFinishEvent() {
        EventBus.getDefault().post(new IntHolder(4000));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId("fragment_welcome"), container,
                false);

        AppApi.getInstance(getContext()).fetchVersion(null);

        // The Handler is created on the thread running onCreateView, so the delayed event is
        // posted from that thread's queue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postFinishEvent();
            }
        }, 2000);

        return view;
    }

}
