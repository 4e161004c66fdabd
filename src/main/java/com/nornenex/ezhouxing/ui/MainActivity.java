/*
 * Entry activity. If the signature check passes, it reads the "index" extra, initialises the image
 * loader and AppApi, registers with EventBus, and shows a LoadingFragment over the whole content
 * area. An IntHolder event with value 4000 then replaces it with the main fragment (Action 1002,
 * arg0 = index) in main_content. Value 4006 selects tab 1 of a MainFragment. The back key asks for
 * confirmation and logs out on confirm.
 */
package com.nornenex.ezhouxing.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.fragment.FragmentFactory;
import com.nornenex.ezhouxing.fragment.LoadingFragment;
import com.nornenex.ezhouxing.fragment.MainFragment;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;

import de.greenrobot.event.EventBus;

/**
 * 主页面入口
 */
public class MainActivity extends BaseActivity {
    Fragment currentFragment;
    /**
     * Defaults to 0 when the extra is absent; read once in onCreate.
     */
    int index = 0; // 用于切换所要显示的页面

    private void confirmExit() {
        DialogUtil.showConfirmDialog(MainActivity.this, ResourceUtil.getStringId("dialog_close_tip"),
                ResourceUtil.getStringId("dialog_msg_close_confirm"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // logout unregisters this activity from EventBus and finishes it.
                        logout();
                    }
                });
    }

    private boolean checkIllegalApp(){
        boolean verifyFail = false;
        // A true result from CommonUtils.verifySignature counts as a failed check: a dialog is
        // shown and true is returned, so onCreate skips all setup.
        if (CommonUtils.verifySignature(this)) {
            DialogUtil.showSingleButtonDialog(MainActivity.this, ResourceUtil.getStringId("dialog_close_tip"), ResourceUtil.getStringId("dialog_msg_illegal_app"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // Ends the whole process, not just this activity.
                            System.exit(0);
                        }
                    });
            verifyFail = true;
        }
        return verifyFail;
    }

    public void showMainFragment(){
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The loading fragment sits in android.R.id.content, so it is removed in the same
        // transaction that places the main fragment.
        Fragment tf = fm.findFragmentById(android.R.id.content);
        if (tf != null) {
            ft.remove(tf);
        }
        Action act = new Action(1002);
        act.arg0 = index;
        currentFragment = FragmentFactory.createFragment(act);
        ft.replace(ResourceUtil.getViewId("main_content"), currentFragment);
        // Allows the commit from an event arriving after state is saved without an exception; such
        // a commit can be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public Resources getResources() {
        // 使用默认配置，忽略系统字体缩放等设置
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("activity_main"));
        if (checkIllegalApp()) {
            return;
        } else {
            if (getIntent() != null) {
                index = getIntent().getIntExtra("index", 0);
            }
            ImageLoaderUtil.getInstance().init(this);
            AppApi.getInstance(this);
            EventBus.getDefault().register(this);
            // The loading fragment is tagged and put on the back stack; showMainFragment later
            // finds it by container id, not by tag.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    new LoadingFragment(), "WelcomeFragment").addToBackStack(null).commitAllowingStateLoss();

        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers posted objects here on the main thread; non-IntHolder objects and other
     * values are ignored.
     */
    public void onEventMainThread(Object data) {
        if (data instanceof IntHolder) {
            IntHolder event = (IntHolder) data;
            if (event.value == 4000) {
                showMainFragment();
            }
            if (event.value == 4006) {
                // Before the first 4000 event currentFragment is null, so the tab switch is
                // skipped.
                if (currentFragment instanceof MainFragment) {
                    ((MainFragment) currentFragment).selectTab(1);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            // super is not called, so the default back handling does not run; the activity stays
            // open unless the user confirms in the dialog.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
