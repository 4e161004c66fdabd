/*
 * Shows and changes whether the gesture lock is enabled, and links to the gesture setup screen.
 * The switch image, the gesture row and its divider follow
 * UserAccountManager.isGestureLockEnabled, both when the view is created and on each toggle. The
 * row label follows isGesturePwdSet. The fragment registers with the default EventBus in
 * onCreateView, unregisters in onDestroyView, and re-reads both flags when IntHolder(4003)
 * arrives.
 */
package com.nornenex.ezhouxing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;

import de.greenrobot.event.EventBus;

/**
 * 手势密码设置
 */

public class GesturePwdSettingFragment extends BaseFragment {

    public static GesturePwdSettingFragment newInstance() {
        return new GesturePwdSettingFragment();
    }

    private ImageView stateImage;
    private TextView settingText;
    private LinearLayout gestureLayout;
    private View divider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture_setting, container, false);
        // Registration is tied to the view's lifetime and undone in onDestroyView, so events are
        // handled only while the views exist.
        EventBus.getDefault().register(this);

        stateImage = (ImageView) view.findViewById(R.id.ivGestureLockState);
        stateImage.setOnClickListener(clickListener);
        gestureLayout = (LinearLayout) view.findViewById(R.id.layoutGesturePwd);
        gestureLayout.setOnClickListener(clickListener);

        settingText = (TextView) view.findViewById(R.id.tvSettingGesturePwd);

        divider = view.findViewById(R.id.line);

        refreshState();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops onEventMainThread from reaching views that are being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivGestureLockState:
                    toggleGesture();
                    break;
                case R.id.layoutGesturePwd:
                    // The row is GONE while the lock is disabled, so this action can only be
                    // started while the lock is on.
                    Action action = new Action(51);
                    startAction(action);
                default:
                    break;
            }
        }
    };

    /**
     * Flips the stored flag using the strings "1" and "0" and updates the same three views as
     * refreshState. It then posts IntHolder(4008). The label is left alone because toggling does
     * not change whether a gesture has been set.
     */
    private void toggleGesture() {
        if (UserAccountManager.isGestureLockEnabled(getContext())) {
            UserAccountManager.setGestureLockEnabled(getContext(), "0");
            stateImage.setImageResource(R.drawable.switch_close);
            gestureLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            UserAccountManager.setGestureLockEnabled(getContext(), "1");
            stateImage.setImageResource(R.drawable.switch_open);
            gestureLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        // 通知状态改变
        EventBus.getDefault().post(new IntHolder(4008));
    }

    /**
     * Both flags are read fresh from UserAccountManager on each call, so the views match the
     * stored state after any change made elsewhere.
     */
    private void refreshState() {
        if (UserAccountManager.isGestureLockEnabled(getContext())) {
            stateImage.setImageResource(R.drawable.switch_open);
            gestureLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            stateImage.setImageResource(R.drawable.switch_close);
            gestureLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        boolean isSet = UserAccountManager.isGesturePwdSet(getContext());
        if (isSet) {
            settingText.setText(R.string.lockpattern_update);
        } else {
            settingText.setText(R.string.lockpattern_set);
        }
    }

    /**
     * Receives every posted event on the main thread. Only an IntHolder with value 4003, which
     * GestureSetupFragment posts after saving a gesture, triggers a refresh.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof IntHolder) {
            IntHolder intHolder = (IntHolder) event;
            if (intHolder.value == 4003) {
                refreshState();
            }
        }
    }
}
