/*
 * Binds the push checkbox to the stored "receive_message" value, where "1" means checked. Each
 * toggle writes "1" or "0" and posts IntHolder(4004) so that listeners can react.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.util.DataStore;

import de.greenrobot.event.EventBus;

/**
 * 消息设置
 */
public class MessageSettingFragment extends BaseFragment {

    public static MessageSettingFragment newInstance() {
        return new MessageSettingFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View pageView = inflater.inflate(R.layout.fragment_message_setting, container, false);
        final CheckBox cBoxPush = (CheckBox) pageView.findViewById(R.id.cBoxPush);
        final String receiveMessage = DataStore.getInternalData(getContext(),
                "receive_message");
        // Any value other than "1", including a missing one, shows as unchecked.
        cBoxPush.setChecked("1".equals(receiveMessage));
        // The listener is attached after setChecked, so setting the initial state neither writes a
        // value nor posts an event.
        cBoxPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                DataStore.setInternalData(getContext(),
                        "receive_message", isChecked?"1":"0");
                EventBus.getDefault().post(new IntHolder(4004));

            }
        });
        return pageView;
    }

}
