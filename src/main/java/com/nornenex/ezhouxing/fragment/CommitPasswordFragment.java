/*
 * Final step of password recovery. It shows the account name from the host activity's "username"
 * intent extra and checks the two password fields when the submit button is pressed. It then sends
 * the new password through UserAccountManager.resetPassword. On success it stores the account and
 * password, posts an IntHolder on the default EventBus and finishes the host activity; on failure
 * it only shows the server message.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DataStore;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

public class CommitPasswordFragment extends BaseFragment {

    private TextView userNameView;
    private EditText newPwdEdit, confirmPwdEdit;

    public static CommitPasswordFragment newInstance() {
        return new CommitPasswordFragment();
    }

    /**
     * The loading dialog is shown before the request and dismissed in both callbacks, so each
     * outcome must keep its dismiss call or the dialog stays on screen.
     */
    private void resetPassword(final String userName, final String newPwd) {
        final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
        UserAccountManager userApi = UserAccountManager.getInstance(getContext());
        userApi.resetPassword(userName, newPwd, new HttpCallback() {
            @Override
            public void onSuccess(Object msg) {
                // Credentials are written before the event is posted and the activity is finished.
                // savePassword is always true here, so the stored password is overwritten rather
                // than removed.
                saveCredentials(userName, newPwd, true);
                DialogUtil.showToast(getContext(), "找回密码成功！");
                dialog.dismiss();
                EventBus.getDefault().post(new IntHolder(4001));
                // getActivity() is checked for null because the callback can arrive after the
                // fragment has been detached.
                if (getActivity() != null) getActivity().finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                DialogUtil.showToast(getContext(), msg);
                dialog.dismiss();
            }
        });
    }

    /**
     * Both keys start with GlobalConfig.sessionId, so values written under one sessionId are not
     * found under another. With savePassword false the stored password is removed, but the account
     * name is still written.
     */
    private void saveCredentials(String username, String password, boolean savePassword) {
        String acctKey = GlobalConfig.sessionId + "user_account_";
        DataStore.setInternalData(getContext(), acctKey, username);

        String pwdKey = GlobalConfig.sessionId + "user_password_";
        if (savePassword) {
            DataStore.setInternalData(getContext(), pwdKey, password);
        } else {
            DataStore.removeInternalData(getContext(), pwdKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commit_pwd, container, false);

        // The username extra must be present in the host activity's intent. It is captured as a
        // final local so the submit listener sends the same name that is displayed.
        Bundle bundle = getActivity().getIntent().getExtras();
        final String username = bundle.getString("username");
        userNameView = (TextView) view.findViewById(R.id.tvUserName);
        userNameView.setText(username);
        newPwdEdit = (EditText) view.findViewById(R.id.edtNewPwd);
        confirmPwdEdit = (EditText) view.findViewById(R.id.edtConfirmNewPwd);


        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) getActivity().finish();
            }
        });

        Button btnForget = (Button) view.findViewById(R.id.btnForget);
        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPwd = newPwdEdit.getText().toString();
                String confirmPwd = confirmPwdEdit.getText().toString();

                // Checks run in order and stop at the first failure, each with its own toast. For
                // new "abc123" and confirm "abc124", both fields are non-empty, the equality check
                // fails and no request is sent. The format is checked only once the two entries
                // match.
                if (TextUtils.isEmpty(newPwd)) {
                    DialogUtil.showToast(getContext(), "新登录密码不可为空");

                } else if (TextUtils.isEmpty(confirmPwd)) {
                    DialogUtil.showToast(getContext(), "确认密码不可为空");

                } else if (!newPwd.equals(confirmPwd)) {
                    DialogUtil.showToast(getContext(), "两次输入的密码不同");

                } else if (!CommonUtils.isValidPassword(newPwd)) {
                    DialogUtil.showToast(getContext(), "密码格式不正确，请输入6-20位数字、字母和符号");
                } else {
                    resetPassword(username, newPwd);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
