/*
 * Logs a user in with a drawn gesture instead of a password. The account is read once from
 * DataStore under a key built from GlobalConfig.sessionId plus a fixed suffix, and it is both
 * displayed and sent. onPatternDetected keeps the latest drawing of four or more cells in the
 * pattern field. The auth button encodes that drawing with patternToString and passes it to
 * UserAccountManager.login with a null password. On success it posts IntHolder(4001) on the
 * default EventBus and finishes the activity; the two text links instead start an action and
 * finish.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gesture.lock.LockPatternView;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.Base64Codec;
import com.nornenex.ezhouxing.util.ResourceUtil;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Registers itself as patternView's listener in onCreateView, so the four callbacks below are
 * driven by that view.
 */
public class GestureAuthFragment extends BaseFragment implements LockPatternView.OnPatternListener {

    private LockPatternView patternView;
    /**
     * Loaded once in onCreateView; verifyGesture sends this same value, so the login always uses
     * the name the user sees.
     */
    private String userAccount;
    private TextView userNameText;
    private TextView changeAccountText;
    private TextView forgetGestureText;
    private Button authButton;

    public static GestureAuthFragment newInstance() {
        return new GestureAuthFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture_auth, container, false);

        patternView = (LockPatternView) view.findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(this);

        userNameText = (TextView) view.findViewById(R.id.tvUserName);

        // The key is the session id followed by a fixed suffix, so a different sessionId reads a
        // different stored entry.
        userAccount = DataStore.getInternalData(getContext(),
                GlobalConfig.sessionId + "user_account_");

        userNameText.setText(userAccount);

        changeAccountText = (TextView) view.findViewById(R.id.tvChangeAccount);
        changeAccountText.setOnClickListener(clickListener);

        forgetGestureText = (TextView) view.findViewById(R.id.tvForgetGesture);
        forgetGestureText.setOnClickListener(clickListener);

        authButton = (Button) view.findViewById(R.id.btnAuth);
        authButton.setOnClickListener(clickListener);

        // Drops any leftover drawing and makes sure the view accepts touches before it is shown.
        patternView.clearPattern();
        patternView.enableInput();

        return view;
    }

    /**
     * Created as a field initializer, so it already exists when onCreateView attaches it to the
     * three views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Action action = null;
            switch (v.getId()) {
                case R.id.tvChangeAccount:
                    // 跳转到登录界面
                    action = new Action(1);
                    // This path sets arg9 as well as arg0; the forget-gesture path below sets only
                    // arg0, and that is the only difference between the two actions started.
                    action.arg0 = 1;
                    action.arg9 = true;
                    startAction(action);
                    getActivity().finish();
                    break;
                case R.id.tvForgetGesture:
                    // Marks the gesture password as not set before leaving, so later
                    // isGesturePwdSet checks return false.
                    UserAccountManager.setGesturePwdSet(getContext(), "0");

                    action = new Action(1);
                    action.arg0 = 1;
                    startAction(action);

                    getActivity().finish();
                    break;
                case R.id.btnAuth:
                    // pattern stays null until onPatternDetected accepts a drawing;
                    // patternToString then returns an empty string and the toast is shown instead
                    // of a request.
                    String gesture = patternToString(pattern);
                    if (TextUtils.isEmpty(gesture)) {
                        DialogUtil.showToast(getContext(), "请绘制手势密码后再登录！");
                        return;
                    }
                    verifyGesture(gesture);
                    break;
                default:
                    break;
            }
        }
    };

    private void verifyGesture(String gesture) {
        // 验证手势密码
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());

        // The stored account is sent as the user, null in the second argument, and the encoded
        // gesture in the third.
        UserAccountManager.getInstance(getContext()).login(userAccount, null, gesture, new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                loadingDialog.dismiss();

                DialogUtil.showToast(getContext(), ResourceUtil.getString("fragment_login_success"));

                // 发送登录成功事件
                EventBus.getDefault().post(new IntHolder(4001));
                // The event is posted before finishing; getActivity() is checked because the
                // callback may arrive after the fragment is detached.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                DialogUtil.showToast(getContext(), msg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Last drawing accepted by onPatternDetected; read when the auth button is pressed.
     */
    List<LockPatternView.Cell> pattern;

    /**
     * Start, cell-added and cleared callbacks are required by the listener interface and are left
     * empty here.
     */
    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // A one-cell drawing is cleared silently, two or three cells are cleared with a too-short
        // toast, and four or more are kept. For example, a three-cell drawing is cleared and
        // pattern keeps whatever it held before.
        if (pattern.size() < 2) {
            patternView.clearPattern();
        } else if (pattern.size() < 4) {
            DialogUtil.showToastRes(getContext(), R.string.lockpattern_recording_incorrect_too_short);
            patternView.clearPattern();
        } else {
            this.pattern = pattern;
        }
    }

    /**
     * Maps each cell of the 3x3 grid to index row*3+col, range 0..8, and appends encodeTable[index*7].
     * For example, row 1, column 2 gives index 5 and element 35, so encodeTable needs at least 57
     * entries. This must match GestureSetupFragment's encoding, or the gesture entered here will
     * not match the one saved.
     */
    private String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null || pattern.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            int row = cell.getRow();
            int col = cell.getColumn();
            int index = row * 3 + col;
            sb.append(Base64Codec.encodeTable[index * 7]);
        }
        return sb.toString();
    }
}
