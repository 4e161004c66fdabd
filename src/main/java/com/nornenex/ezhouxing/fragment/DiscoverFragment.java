/*
 * Builds the discover screen: a rotating banner pager filled from HomeApi, tiles that open web
 * pages or other screens through Action objects, and a version row that asks AppApi for updates.
 * The view starts as a loading view inside the base class's content layout. The inflated rootView
 * replaces it only when the banner request answers, whether it succeeds or fails. Links that need
 * a session go through startActionIfLoggedIn, and three of them append the current token to a
 * configured URL.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.api.HomeApi;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.UpdateInfo;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.BaseActivity;
import com.nornenex.ezhouxing.ui.view.MyScrollViewPager;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/** 发现 */
public class DiscoverFragment extends BaseFragment {

    /** 轮播栏 */
    private MyScrollViewPager bannerPager;
    /**
     * Rebuilt on every showBanners call, with one ImageView per banner in the order received, then
     * handed to the pager.
     */
    private List<View> bannerViews;
    private LinearLayout dotsLayout;

    /** 热门活动 */
    private LinearLayout hotEventLayout;
    /** 最新资讯 */
    private LinearLayout latestNewsLayout;
    /** 积分商城 */
    private LinearLayout pointShopLayout;
    /** 签到 */
    private RelativeLayout signLayout;
    /** 邀请 */
    private RelativeLayout inviteLayout;
    /** 抽奖 */
    private RelativeLayout lotteryLayout;
    /** 版本 */
    private TextView versionText;
    //版本更新
    private RelativeLayout versionUpdateLayout;
    /**
     * Set in onCreateView from CommonUtils.getAppPackageInfo. When it is null, the version label
     * keeps its layout text and checkUpdate does nothing.
     */
    private PackageInfo packageInfo;

    /**
     * Kept apart from the returned content layout so the loading view can later be swapped out for
     * it.
     */
    private View rootView;

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    /**
     * Only an UpdateInfo with a non-empty download URL opens the dialog; a null result or one
     * without a URL produces the up-to-date toast instead. The text starts from dialog_msg_update
     * with the version filled in, but a non-empty release note replaces it entirely.
     */
    private void showUpdateDialog(final UpdateInfo updateInfo) {
        if (updateInfo != null && !TextUtils.isEmpty(updateInfo.getDownloadUrl())) {
            View v = LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId("update_dialog"), null);
            TextView tvUpdateDesc = (TextView) v.findViewById(ResourceUtil.getViewId("tvUpdateDesc"));
            String msg = getString(R.string.dialog_msg_update);
            msg = CommonUtils.replacePlaceholders(msg, new String[]{updateInfo.getVersion()});
            if (!TextUtils.isEmpty(updateInfo.getReleaseNote())) msg = updateInfo.getReleaseNote();
            tvUpdateDesc.setText(msg);
            String pos = "立即更新";
            // Only the exact string "1" forces the update. The negative button then reads "退出"
            // and, instead of dismissing, calls logout on the host activity, which the cast
            // requires to be a BaseActivity. Any other value gives "稍后再说", which just closes the
            // dialog.
            final boolean isForce = "1".equals(updateInfo.getForceUpdate());
            String neg = isForce ? "退出" : "稍后再说";
            DialogUtil.showViewTwoButtonDialog(getContext(), v, pos, neg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button always closes the dialog, then starts the APK download
                    // with the update's URL and version.
                    dialog.dismiss();
                    DialogUtil.showToast(getContext(), "已开始下载升级包，完成后会提示您安装！");
                    AppApi.downloadApk(getContext(), updateInfo.getDownloadUrl(), updateInfo.getVersion());
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isForce) {
                        dialog.dismiss();
                    } else {
                        if (getActivity() != null) ((BaseActivity) getActivity()).logout();
                    }
                }
            });

        } else {
            DialogUtil.showToast(getContext(), "已是最新版本！");
        }
    }

    private void showBanners(List<Banner> ads) {
        //显示广告条
        bannerViews = new ArrayList<View>();
        // Each banner is captured in a final local so its own click listener opens that banner's
        // link URL through the same Action type the tiles use.
        for (int i = 0; i < ads.size(); i++) {
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            final Banner banner = ads.get(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Action action = new Action(1001);
                    action.arg3 = banner.getLinkUrl();
                    startAction(action);
                }
            });
            ImageLoaderUtil.getInstance().displayImage(banner.getImgUrl(), iv);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerViews.add(iv);
        }
        // The pager receives the views together with the dots container and the layout, view and
        // drawable ids it uses to draw the indicator dots.
        bannerPager.setupBanner(getContext(), bannerViews, 4000, dotsLayout,
                R.layout.ad_bottom_item, R.id.ad_item_v, R.drawable.dot_focused, R.drawable.dot_normal);
    }

    /**
     * Every tile builds its Action inside the click handler, not when the listener is set, so
     * values such as the token reflect the account state at the moment of the click.
     */
    private void setClickListeners() {
        //热门活动
        hotEventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Action action = new Action(1001);
                action.arg3 = ApiConfig.activityUrl;
                action.arg4 = getString(R.string.title_discover_activity);
                startActionIfLoggedIn(action, null, true);
            }
        });

        //最新资讯
        latestNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Action action = new Action(1001);
                action.arg3 = ApiConfig.newsUrl;
                action.arg4 = getString(R.string.title_discover_news);
                startActionIfLoggedIn(action, null, true);
            }
        });

        //积分商城
        pointShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is appended as "&token=" plus its value, so for token xyz arg3 becomes
                // storeUrl followed by "&token=xyz". A null token is appended as the text "null"
                // by string concatenation.
                String token = UserAccountManager.getInstance(getContext()).token;
                String suffix = "&token=" + token;
                Action action = new Action(1001);
                action.arg3 = ApiConfig.storeUrl + suffix;
                action.arg4 = getString(R.string.title_user_store);
                startActionIfLoggedIn(action, null, true);
            }
        });
        //签到
        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = UserAccountManager.getInstance(getContext()).token;
                String suffix = "&token=" + token;
                Action action = new Action(1001);
                action.arg3 = ApiConfig.signUrl + suffix;
                action.arg4 = getString(R.string.title_user_sign);
                startActionIfLoggedIn(action, null, true);
                // The log records only the base sign URL, not the token-bearing URL placed in the
                // action.
                CommonUtils.log("EZX", "sign=" + ApiConfig.signUrl);
            }
        });
        //邀请
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the web tiles, this passes a fixed action type with no URL and gives the
                // invite title as the second argument instead of null.
                startActionIfLoggedIn(new Action(46),
                        getString(R.string.title_discover_friend), true);
            }
        });
        //抽奖
        lotteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = UserAccountManager.getInstance(getContext()).token;
                String suffix = "&token=" + token;
                Action action = new Action(1001);
                action.arg3 = ApiConfig.lotteryUrl + suffix;
                action.arg4 = getString(R.string.title_user_lottery);
                startActionIfLoggedIn(action, null, true);
                CommonUtils.log("EZX", "lottery=" + ApiConfig.lotteryUrl);
            }
        });
        //版本更新
        versionUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
    }

    //加载广告
    private void loadBanners() {
        // Both callbacks clear the content layout and add rootView, so the loading view is removed
        // even on failure. Banners are built only for a non-null, non-empty list; otherwise the
        // pager stays empty.
        HomeApi homeApi = HomeApi.getInstance(getContext());
        homeApi.loadBanners(new HttpCallback<List<Banner>>() {
            @Override
            public void onSuccess(List<Banner> data) {
                getContentLayout().removeAllViews();
                getContentLayout().addView(rootView);
                if (data != null && !data.isEmpty()) {
                    showBanners(data);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                getContentLayout().removeAllViews();
                getContentLayout().addView(rootView); //即使错误，也显示主体内容
            }
        });
    }

    //检查更新
    private void checkUpdate() {
        // Skipped without any message when the package info could not be read. The loading dialog
        // is dismissed in both callbacks, and on failure the server message is appended to the
        // toast.
        if (packageInfo != null) {
            final Dialog dialog = DialogUtil.showLoadingDialog(getContext());
            AppApi appApi = AppApi.getInstance(getContext());
            appApi.checkUpdate(packageInfo.versionName, new HttpCallback<UpdateInfo>() {
                @Override
                public void onSuccess(UpdateInfo data) {
                    dialog.dismiss();
                    showUpdateDialog(data);
                }

                @Override
                public void onFailure(String code, String msg) {
                    DialogUtil.showToast(getContext(), "检查更新失败：" + msg);
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated without being attached. The loading view goes into the content
        // layout first and stays there until loadBanners gets an answer.
        rootView = inflater.inflate(R.layout.fragment_discover_detail, container, false);

        //显示加载效果
        getContentLayout().addView(createLoadingView());

        // All views are looked up before loadBanners starts, so its callback finds bannerPager and
        // dotsLayout assigned whenever it arrives.
        bannerPager = (MyScrollViewPager) rootView.findViewById(R.id.ivDiscoverBanner); //轮播广告
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.llDiscoverDot);
        hotEventLayout = (LinearLayout) rootView.findViewById(R.id.llHotEvent); //热门活动
        latestNewsLayout = (LinearLayout) rootView.findViewById(R.id.llLatestNews); //最新资讯
        pointShopLayout = (LinearLayout) rootView.findViewById(R.id.llPointShop);  //积分商城
        signLayout = (RelativeLayout) rootView.findViewById(R.id.rlSign); //签到
        inviteLayout = (RelativeLayout) rootView.findViewById(R.id.rlInvite); //邀请好友
        lotteryLayout = (RelativeLayout) rootView.findViewById(R.id.rlLottery); //抽奖
        versionUpdateLayout = (RelativeLayout) rootView.findViewById(R.id.rlVersionUpdate);
        versionText = (TextView) rootView.findViewById(R.id.tvShowVersion);

        loadBanners();

        packageInfo = CommonUtils.getAppPackageInfo(getContext());
        if (packageInfo != null) {
            // The version name is appended to whatever text the layout already gives the label.
            versionText.setText(versionText.getText().toString() + packageInfo.versionName);
        }

        setClickListeners();
        // The base fragment's content layout is returned rather than rootView; rootView is added
        // into it by the banner callbacks.
        return contentLayout;
    }


}
