/*
 * Hosts a five-tab bottom menu in which each tab maps to a page fragment that FragmentFactory
 * builds from a fixed action code. Switching tabs hides the current page and adds or shows the
 * target in R.id.content. onCreateView builds the pages before the views, because switchPage reads
 * the pages array. The starting tab comes from Action arg0. Once the activity is created it checks
 * for an app update. The resulting dialog is shown at once if the fragment is resumed, or
 * otherwise on the next onResume, and updateDialogShown tracks this.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UpdateInfo;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.BaseActivity;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;

public class MainFragment extends BaseFragment {

    /**
     * Indexes the five-element arrays below, so it must be 0 to 4; it is set from Action arg0 and
     * then updated by switchPage.
     */
    int currentIndex = 0;
    private Dialog updateDialog;
    /**
     * Set once the update dialog has been shown, so onResume shows it no more than once.
     */
    private boolean updateDialogShown = false;
    //页面是否已暂停
    private boolean paused = false;

    /**
     * Parallel arrays indexed by tab position: menu item i uses normalIcons[i] or pressedIcons[i]
     * and switches to pages[i].
     */
    LinearLayout[] menuItems = new LinearLayout[5];
    int[] normalIcons = new int[5];
    int[] pressedIcons = new int[5];

    BaseFragment[] pages = new BaseFragment[5];


    public static MainFragment newInstance() {
        return new MainFragment();
    }

    private void initViews(View pageView) {

        menuItems[0] = (LinearLayout) pageView.findViewById(R.id.mainPageItem01);
        menuItems[1] = (LinearLayout) pageView.findViewById(R.id.mainPageItem02);
        menuItems[2] = (LinearLayout) pageView.findViewById(R.id.mainPageItem03);
        menuItems[3] = (LinearLayout) pageView.findViewById(R.id.mainPageItem04);
        menuItems[4] = (LinearLayout) pageView.findViewById(R.id.mainPageItem05);


        normalIcons[0] = R.drawable.menu_1;
        normalIcons[1] = R.drawable.menu_2;
        normalIcons[2] = R.drawable.menu_3;
        normalIcons[3] = R.drawable.menu_4;
        normalIcons[4] = R.drawable.menu_5;

        pressedIcons[0] = R.drawable.menu_1_press;
        pressedIcons[1] = R.drawable.menu_2_press;
        pressedIcons[2] = R.drawable.menu_3_press;
        pressedIcons[3] = R.drawable.menu_4_press;
        pressedIcons[4] = R.drawable.menu_5_press;


        bindMenuItem(0);
        bindMenuItem(1);
        bindMenuItem(2);
        bindMenuItem(3);
        bindMenuItem(4);
    }

    /**
     * Pages are created fresh on every onCreateView, each from its own action code, and are added
     * to the container only when first selected.
     */
    private void initPages() {
        pages[0] = FragmentFactory.createFragment(new Action(1000));
        pages[1] = FragmentFactory.createFragment(new Action(30));
        pages[2] = FragmentFactory.createFragment(new Action(1005));
        pages[3] = FragmentFactory.createFragment(new Action(5));
        pages[4] = FragmentFactory.createFragment(new Action(54));
    }

    private void bindMenuItem(final int index) {

        menuItems[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(index);
            }
        });
    }

    /**
     * Chooses a transaction from the added state of both pages. Example: at startup both indexes
     * are the same unadded fragment, so the second branch just adds it. Moving from tab 0 to tab 2
     * hides 0 and adds 2. Going back hides 2 and shows 0. Every commit uses
     * commitAllowingStateLoss, so it does not throw after state has been saved.
     */
    private void switchPage(int index) {

        if (getActivity() == null) {
            return;
        }

        Fragment activePage = pages[currentIndex];
        Fragment targetPage = pages[index];
        currentIndex = index;

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        if (activePage.isAdded() && !targetPage.isAdded()) {
            ft.hide(activePage).add(R.id.content, targetPage).commitAllowingStateLoss();
        } else if (!activePage.isAdded() && !targetPage.isAdded()) {
            ft.add(R.id.content, targetPage).commitAllowingStateLoss();
        } else {
            ft.hide(activePage).show(targetPage).commitAllowingStateLoss();
        }
    }

    //更新菜单状态
    private void updateMenuState(int selectedIndex) {

        for (int i = 0; i < menuItems.length; i++) {

            // Each menu item layout must have an ImageView as child 0 and a TextView as child 1,
            // or these casts fail.
            ImageView icon = (ImageView) menuItems[i].getChildAt(0);
            TextView label = (TextView) menuItems[i].getChildAt(1);

            if (selectedIndex != i) {
                icon.setImageResource(normalIcons[i]);
                label.setTextColor(getResources().getColor(R.color.menu_text_normal));
            } else {
                icon.setImageResource(pressedIcons[i]);
                label.setTextColor(getResources().getColor(R.color.menu_text_press));
            }
        }
    }

    /**
     * Tab 0 is reloaded every time it is selected, even if it is already the current tab.
     */
    public void selectTab(int index) {
        updateMenuState(index);
        switchPage(index);

        if (index == 0) {
            pages[0].reload();
        }
    }

    /**
     * Sends the installed versionName, and treats a non-empty download URL as a newer version. The
     * release note is used when present, and otherwise a formatted default message. When
     * forceUpdate is "1", the negative button logs out through BaseActivity and does not dismiss
     * the dialog. Exceptions while building or showing the dialog, including BadTokenException,
     * are printed and ignored.
     */
    public void checkUpdate(final Context context) {

        PackageInfo pInfo = CommonUtils.getAppPackageInfo(context);
        if (pInfo != null) {
            AppApi.getInstance(getContext()).checkUpdate(pInfo.versionName, new HttpCallback<UpdateInfo>() {
                @Override
                public void onSuccess(final UpdateInfo update) {
                    try {
                        if (!TextUtils.isEmpty(update.getDownloadUrl())) {
                            //有新版本

                            //show dialog
                            final View updateView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("update_dialog"), null);

                            // The update's version string fills the placeholder in
                            // dialog_msg_update.
                            String defaultDesc = CommonUtils.replacePlaceholders(getString(R.string.dialog_msg_update), new String[]{update.getVersion()});
                            String updateDesc = TextUtils.isEmpty(update.getReleaseNote()) ? defaultDesc : update.getReleaseNote();

                            TextView tvUpdateDesc = (TextView) updateView.findViewById(ResourceUtil.getViewId("tvUpdateDesc"));

                            tvUpdateDesc.setText(updateDesc);
                            String okButton = ResourceUtil.getString("version_update_ok");
                            //1:强制升级
                            String noButton = ("1".equals(update.getForceUpdate()) ? "退出" : "稍后再说");
                            updateDialog =
                                    DialogUtil.createViewTwoButtonDialog(context, updateView, okButton, noButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            DialogUtil.showToastRes(context, ResourceUtil.getStringId("version_update_background"));
                                            // The positive button always dismisses the dialog,
                                            // toasts and starts the APK download, whether the
                                            // update is forced or not.
                                            AppApi.downloadApk(context, update.getDownloadUrl(), update.getVersion());
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //1:强制升级
                                            if(!"1".equals(update.getForceUpdate())){
                                                dialogInterface.dismiss();
                                            }else  {
                                                if (getActivity() != null) {
                                                    ((BaseActivity) getActivity()).logout();
                                                }
                                            }

                                        }
                                    });

                            // While paused, the dialog is only stored in updateDialog, and
                            // onResume shows it later.
                            if (!paused) {
                                updateDialog.show();
                                updateDialogShown = true;
                            }
                        }
                    } catch (WindowManager.BadTokenException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errCode, String errMessage) {
                    //ignore
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every onActivityCreated, and the context passed here is the one the callback
        // uses for inflating and the dialog.
        checkUpdate(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Action arg0 selects the starting tab; without an Action, tab 0 is used.
        Action action = (Action) getSerializableArgument();
        if (action != null) {
            currentIndex = action.arg0;
        }

        // Pages must exist before initViews binds the clicks and before switchPage reads
        // pages[currentIndex].
        initPages();
        initViews(rootView);
        updateMenuState(currentIndex);
        switchPage(currentIndex);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Shows a dialog that was held back while paused; once shown it is not shown again, even
        // after being dismissed.
        if (updateDialog != null && !updateDialogShown) {
            updateDialog.show();
            updateDialogShown = true;
        }
    }
}
