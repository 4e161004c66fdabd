/*
 * Sets up process-wide state when the app starts: it installs MultiDex, stores itself for
 * getInstance, fills GlobalConfig's device and session ids, and starts the request queue, Launcher
 * and image loader. Launcher is released again on termination.
 */
package com.nornenex.ezhouxing;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nornenex.ezhouxing.api.Launcher;
import com.nornenex.ezhouxing.util.CommonUtils;
import com.nornenex.ezhouxing.util.DeviceInfo;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;
import com.nornenex.ezhouxing.util.ResourceUtil;

import org.kymjs.kjframe.http.l;

public class MyApplication extends Application {

    private static MyApplication instance;
    RequestQueue requestQueue;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (CommonUtils.debug) {
            ServiceManager.getInstance().start(getApplicationContext());
        }
        // 网络请求超时时间
        l.d = 20000;
        ResourceUtil.init(this);
        // This is set only after ResourceUtil.init, so getInstance returns null until here; it is
        // ready for Launcher and ImageLoaderUtil below.
        instance = this;

        GlobalConfig.sessionId = DeviceInfo.getDeviceId(this);
        GlobalConfig.deviceId = DeviceInfo.getDeviceId(this);

        requestQueue = Volley.newRequestQueue(this);

        Launcher.init(this);

        ImageLoaderUtil.getInstance().init(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Launcher.getInstance().release(this);
    }
}
