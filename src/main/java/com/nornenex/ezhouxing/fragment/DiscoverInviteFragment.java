/*
 * Shows the invite-a-friend screen from a list of key/value InviteInfo records loaded through
 * HomeApi. A loading view fills the base content layout until the request answers; it is then
 * replaced by the inflated rootView, an empty view or a failure view. The records set the banner
 * image and two link URLs, which a single shared click listener later opens. The invite code text
 * also acts as a button: it asks UserAccountManager to generate a code and is disabled once a code
 * exists.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.HomeApi;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.InviteInfo;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import java.util.List;

/** 发现 - 邀请好友 */
public class DiscoverInviteFragment extends BaseFragment {

    private ImageView inviteImage;
    private TextView inviteCodeText, personNumText, activityTitleText;
    private RelativeLayout personNumLayout, rewardLayout, detailLayout;

    private View rootView;

    /**
     * Both stay null until the matching records arrive, and openUrl ignores them while they are
     * empty.
     */
    private String activityUrl, detailUrl; //一个是活动Banner，一个是活动说明

    public static DiscoverInviteFragment newInstance() {
        return new DiscoverInviteFragment();
    }

    /**
     * Records are matched by exact key, and unknown keys are ignored. If a key repeats, the later
     * record overwrites what the earlier one set. An "invitecode" record with an empty value
     * leaves the text clickable, so a code can still be requested.
     */
    private void applyInviteInfo(List<InviteInfo> invInfo) {
        for (InviteInfo one : invInfo) {
            //推广活动图片
            if ("activity".equals(one.key)) {
                ImageLoaderUtil.getInstance().displayImage(one.imgUrl, inviteImage);
                activityUrl = one.linkUrl;
            }
            //邀请码
            if ("invitecode".equals(one.key) && !TextUtils.isEmpty(one.value)) {
                inviteCodeText.setText(one.value);
                inviteCodeText.setClickable(false); //已经生成了邀请码，就禁用邀请码控件，避免多次点击
                inviteCodeText.setEnabled(false);
            }
            //成功邀请人数
            if ("invitennum".equals(one.key)) {
                // The value is shown as given with "人" appended, so a value of 3 reads "3人" and a
                // null value reads "null人".
                personNumText.setText(one.value + "人");
            }
            //邀请详情
            if ("info".equals(one.key)) {
                detailUrl = one.linkUrl;
                if (!TextUtils.isEmpty(one.title)) activityTitleText.setText(one.title);
            }
        }
    }

    private void loadInviteInfo() {
        HomeApi api = HomeApi.getInstance(getContext());
        api.loadInvites(new HttpCallback<List<InviteInfo>>() {
            @Override
            public void onSuccess(List<InviteInfo> data) {
                // rootView appears only for a non-empty list. A null or empty list shows the empty
                // view and a failed request shows the failure view, so the invite controls are
                // never shown in those cases.
                if (data != null && !data.isEmpty()) {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(rootView);
                    applyInviteInfo(data);

                } else {
                    getContentLayout().removeAllViews();
                    getContentLayout().addView(createEmptyView()); //显示无数据视图
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                getContentLayout().removeAllViews();
                getContentLayout().addView(createFailureView()); //显示错误视图
            }
        });
    }

    /**
     * Does nothing for a null or empty URL, so taps before the data arrives, or when no matching
     * record came back, are ignored.
     */
    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Action action = new Action(1001);
            action.arg3 = url;
            action.arg4 = getString(R.string.title_discover_activity_detail);
            startAction(action);
            CommonUtils.log("EZX", "discover.activity=" + action.arg3);
        }
    }

    /**
     * The loading dialog is dismissed in both callbacks. A successful call with a null result is
     * still reported as a failure and leaves the control enabled for another try.
     */
    private void generateInviteCode() {
        final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
        UserAccountManager userApi = UserAccountManager.getInstance(getContext());
        userApi.generateInviteCode(new HttpCallback() {
            @Override
            public void onSuccess(Object obj) {
                dialog.dismiss();
                if (obj == null) {
                    DialogUtil.showToast(getContext(), "生成邀请码失败！");
                } else {
                    DialogUtil.showToast(getContext(), "生成邀请码成功！");
                    // Disabling after the code is shown mirrors what applyInviteInfo does for an
                    // existing code, so this screen cannot request a code twice.
                    inviteCodeText.setText(obj.toString());
                    inviteCodeText.setEnabled(false); //禁用邀请码控件，以免多次点击
                    inviteCodeText.setClickable(false);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                dialog.dismiss();
                DialogUtil.showToast(getContext(), "生成邀请码失败：" + msg);
            }
        });
    }

    /**
     * One listener serves all five clickable views and dispatches on the view id; any other id
     * falls through without action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //推广活动图片
                case R.id.ivInviteImage:
                    openUrl(activityUrl);
                    break;
                //生成邀请码
                case R.id.tvInviteCode:
                    generateInviteCode();
                    break;
                //成功邀请人数
                case R.id.rlInvitePersonNum:
                    // The count and reward rows open fixed action types with title resources
                    // rather than URLs.
                    startActionWithTitleRes(new Action(47), R.string.title_discover_friend_result);
                    break;
                //邀请奖励
                case R.id.rlInviteReward:
                    startActionWithTitleRes(new Action(48), R.string.title_discover_friend_reward);
                    break;
                //邀请详情
                case R.id.rlInviteDetail:
                    openUrl(detailUrl);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discover_invite, container, false);

        //显示加载动画
        getContentLayout().addView(createLoadingView());

        loadInviteInfo();
        inviteImage = (ImageView) rootView.findViewById(R.id.ivInviteImage); //推广活动图片
        inviteImage.setOnClickListener(clickListener);
        inviteCodeText = (TextView) rootView.findViewById(R.id.tvInviteCode); //生成邀请码
        inviteCodeText.setOnClickListener(clickListener);
        personNumLayout = (RelativeLayout) rootView.findViewById(R.id.rlInvitePersonNum); //成功邀请人
        personNumLayout.setOnClickListener(clickListener);
        personNumText = (TextView) rootView.findViewById(R.id.tvInvitePersonNum);
        rewardLayout = (RelativeLayout) rootView.findViewById(R.id.rlInviteReward); //邀请奖励
        rewardLayout.setOnClickListener(clickListener);
        detailLayout = (RelativeLayout) rootView.findViewById(R.id.rlInviteDetail); //邀请说明
        detailLayout.setOnClickListener(clickListener);
        activityTitleText = (TextView) rootView.findViewById(R.id.tvActivityTitle);

        // The returned content layout holds only the loading view until a loadInviteInfo callback
        // swaps in the view that matches the result.
        return contentLayout;
    }

}
