/*
 * Lets a user reset a forgotten password in two server round trips. The code button checks the
 * user name and phone fields and asks UserAccountManager to send a reset code. The next button
 * checks all three fields and asks it to verify that code. Each request shows a loading dialog
 * that both of its callbacks dismiss. On a successful check the user name goes into a Bundle under
 * "username", a new action is started with it, and the hosting activity is finished. The back and
 * login links also finish the activity, the login link after starting its own action.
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

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DialogUtil;

public class ForgetPasswordFragment extends BaseFragment {

    /**
     * Bound in onCreateView and read only at click time, so whatever the fields hold when a button
     * is pressed is what gets sent.
     */
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText codeEdit;

    public static ForgetPasswordFragment newInstance() {
        return new ForgetPasswordFragment();
    }

    /**
     * Requests a reset code for the given user and phone. Both callbacks only dismiss the dialog
     * and show a toast, and no field or state changes, so the user can press the button again.
     */
    private void sendCode(String userName, String thirdPartyPhone) {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());
        UserAccountManager.getInstance(getContext()).sendResetCode(userName, thirdPartyPhone, new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                loadingDialog.dismiss();
                DialogUtil.showToast(getContext(), "验证码获取成功");
            }

            @Override
            public void onFailure(String code, String msg) {
                DialogUtil.showToast(getContext(), msg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * userName is final because the success callback copies it into the Bundle for the next
     * screen; phone and code are only passed to the request.
     */
    private void checkResetCode(final String userName, String thirdPartyPhone, String code) {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(getContext());
        UserAccountManager.getInstance(getContext()).checkResetCode(userName, thirdPartyPhone, code, new HttpCallback() {

            @Override
            public void onSuccess(Object object) {
                loadingDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("username", userName);

                // The next screen receives the user name under the "username" key, and an empty
                // string is passed as the second argument.
                Action action = new Action(60);
                startActionWithBundle(action, "", bundle);

                // The callback runs asynchronously, and getActivity() can be null if the fragment
                // has been detached by then, so it is checked before finishing.
                if (ForgetPasswordFragment.this.getActivity() != null) {
                    ForgetPasswordFragment.this.getActivity().finish();
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                DialogUtil.showToast(getContext(), msg);
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_pwd, container, false);

        nameEdit = (EditText) view.findViewById(R.id.edtName);
        phoneEdit = (EditText) view.findViewById(R.id.edtPhone);
        codeEdit = (EditText) view.findViewById(R.id.edtCode);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ForgetPasswordFragment.this.getActivity() != null)
                    ForgetPasswordFragment.this.getActivity().finish();
            }
        });
        view.findViewById(R.id.tvLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new action is started before this activity finishes, and isFinishing guards
                // against finishing an activity that is already closing.
                startAction(new Action(1));
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        });

        final Button codeButton = (Button) view.findViewById(R.id.btnCode);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name and phone are required here; the code field is checked only by the
                // next button.
                String userName = nameEdit.getText().toString();
                String thirdPartyPhone = phoneEdit.getText().toString();

                // Checks stop at the first empty field, so at most one toast appears per click.
                if (TextUtils.isEmpty(userName)) {
                    DialogUtil.showToast(getContext(), "请输入用户名！");
                    return;
                }
                if (TextUtils.isEmpty(thirdPartyPhone)) {
                    DialogUtil.showToast(getContext(), "请输入预留手机号码！");
                    return;
                }
                sendCode(userName, thirdPartyPhone);
            }
        });

        Button nextButton = (Button) view.findViewById(R.id.btnForget);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = nameEdit.getText().toString();
                final String thirdPartyPhone = phoneEdit.getText().toString();
                final String code = codeEdit.getText().toString();

                if (TextUtils.isEmpty(userName)) {
                    DialogUtil.showToast(getContext(), "请输入用户名！");
                    return;
                }
                if (TextUtils.isEmpty(thirdPartyPhone)) {
                    DialogUtil.showToast(getContext(), "请输入预留手机号码！");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    DialogUtil.showToast(getContext(), "请输入短信验证码");
                    return;
                }
                // All three values are read fresh from the fields, and nothing from the earlier
                // sendCode call is reused.
                checkResetCode(userName, thirdPartyPhone, code);
            }
        });

        return view;
    }

    /**
     * These lifecycle overrides only delegate to BaseFragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
