/*
 * Shows a login form prefilled from stored credentials, and on a successful login saves the
 * account and password under session-prefixed keys and posts IntHolder(4001), which finishes the
 * hosting activity. onCreateView reads the Action argument for two flags: whether to skip the
 * prefill, and whether arg0 is 1. When gesture lock is enabled and arg0 is not 1, it starts action
 * 53 and finishes instead of building the form. The EventBus registration made while building the
 * form is undone in onDestroyView. The password field's tag holds a Boolean that records whether
 * the password is currently shown.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;

import de.greenrobot.event.EventBus;

/**
 * 登录
 */
public class LoginFragment extends BaseFragment {

    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Taken from action.arg9; when true, the stored account and password are not written into the
     * fields.
     */
    private boolean skipPrefill = false;
    /**
     * True only when Action arg0 is 1, and then the form is shown even if gesture lock is enabled.
     */
    private boolean fromLoginRequest = false;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView = inflater.inflate(ResourceUtil.getLayoutId("fragment_login"), container, false);
        // With no Action both flags stay false, so the fields are prefilled and the gesture lock
        // setting alone picks the branch below.
        Action action = (Action) getSerializableArgument();
        if (action != null) {
            skipPrefill = action.arg9;
            fromLoginRequest = (action.arg0 == 1);
        }
        if (fromLoginRequest || !UserAccountManager.isGestureLockEnabled(getContext())) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Registered only on this branch; onEventMainThread then finishes the activity on
            // IntHolder 4001 from any poster, including this fragment's own login success.
            EventBus.getDefault().register(this);

            // Keys are GlobalConfig.sessionId followed by a fixed suffix, and saveCredentials
            // writes the same keys, so the two must change together.
            String account = DataStore.getInternalData(getContext(), GlobalConfig.sessionId + "user_account_");
            String password = DataStore.getInternalData(getContext(), GlobalConfig.sessionId + "user_password_");

            ImageView imvBack = (ImageView) pageView.findViewById(R.id.back);
            imvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
            final EditText edtName = (EditText) pageView.findViewById(ResourceUtil.getViewId("edtName"));
            final EditText edtPassword = (EditText) pageView.findViewById(ResourceUtil.getViewId("edtPassword"));
            // An empty stored value is not written, so the field keeps its hint; the cursor goes
            // after the last character.
            if (!skipPrefill && !TextUtils.isEmpty(account)) {
                edtName.setText(account);
                edtName.setSelection(account.length());
            }
            if (!skipPrefill && !TextUtils.isEmpty(password)) {
                edtPassword.setText(password);
            }

            // 登录
            Button btnLogin = (Button) pageView.findViewById(ResourceUtil.getViewId("btnLogin"));
            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // These locals shadow the stored values read above, so the typed text is what
                    // gets checked and saved.
                    final String account = edtName.getText().toString();
                    final String password = edtPassword.getText().toString();
                    // The account is checked before the password, so only one toast appears per
                    // click and no request is sent.
                    if (TextUtils.isEmpty(account)) {
                        DialogUtil.showToastRes(getContext(), ResourceUtil.getStringId("fragment_login_need_account"));
                    } else if (TextUtils.isEmpty(password)) {
                        DialogUtil.showToastRes(getContext(), ResourceUtil.getStringId("fragment_login_need_pwd"));
                    } else {
                        final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
                        UserAccountManager.getInstance(getContext()).login(account, password, null, new HttpCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                // Saved with savePassword true before the event is posted, so the
                                // next visit to this form is prefilled with both values.
                                saveCredentials(account, password, true);
                                // This post also reaches this fragment's own onEventMainThread,
                                // which finishes the activity; the explicit finish below still
                                // runs and checks for a null activity.
                                EventBus.getDefault().post(new IntHolder(4001));

                                // An exception from dismiss or the toast is printed and swallowed,
                                // which also skips the finish call after it.
                                try {
                                    dialog.dismiss();
                                    DialogUtil.showToastRes(getContext(), ResourceUtil.getStringId("fragment_login_success"));
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String errCode, String errMessage) {
                                // The server's message is shown as-is, and dismissing the loading
                                // dialog lets the user try again.
                                DialogUtil.showToast(getContext(), errMessage);
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });

            //跳转忘记密码
            TextView tvForgetPassword = (TextView) pageView.findViewById(ResourceUtil.getViewId("tvForgetPassword"));
            tvForgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActionWithTitle(new Action(2), null);
                }
            });

            //跳注册页
            TextView tvRegist = (TextView) pageView.findViewById(ResourceUtil.getViewId("tvRegist"));
            tvRegist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAction(new Action(4));
                }
            });
            final ImageView ivShowPwd = (ImageView) pageView.findViewById(R.id.ivShowPwd);
            // The tag starts as Boolean false, meaning hidden; togglePasswordVisibility casts it
            // to boolean, so it must be set before the first click.
            edtPassword.setTag(false);
            ivShowPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePasswordVisibility(edtPassword, ivShowPwd);
                }
            });
        } else {
            // Reached only when gesture lock is enabled and arg0 is not 1; the inflated view is
            // still returned while the activity finishes.
            startAction(new Action(53));
            getActivity().finish();
        }
        return pageView;
    }

    /**
     * Flips the field between plain and masked text based on the tag. Example: tag false selects
     * HideReturnsTransformationMethod, which shows the text, sets the icon to password_lock and
     * stores true; the next click masks it again. The cursor is then moved back to the end.
     */
    private void togglePasswordVisibility(EditText edtPwd, ImageView ivShowPwd) {
        boolean show = (boolean) edtPwd.getTag();
        if (!show) {
            edtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            ivShowPwd.setImageResource(R.drawable.password_lock);
        } else {
            edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            ivShowPwd.setImageResource(R.drawable.password_display);
        }
        edtPwd.setTag(!show);
        edtPwd.setSelection(edtPwd.getText().length());
    }

    /**
     * With savePassword false the stored password is removed while the account is kept; the only
     * caller here passes true.
     */
    private void saveCredentials(String account, String password, boolean savePassword) {
        String strAccountKey = GlobalConfig.sessionId + "user_account_";
        DataStore.setInternalData(getContext(), strAccountKey, account);

        String strPwdKey = GlobalConfig.sessionId + "user_password_";
        if (savePassword) {
            DataStore.setInternalData(getContext(), strPwdKey, password);
        } else {
            DataStore.removeInternalData(getContext(), strPwdKey);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Every event type arrives here; only an IntHolder with value 4001 does anything, and other
     * values are ignored.
     */
    public void onEventMainThread(Object event) {
        if ((event instanceof IntHolder)) {
            IntHolder evt = (IntHolder) event;
            switch (evt.value) {
                case 4001:
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
