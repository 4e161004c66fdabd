package com.nornenex.ezhouxing.api;

import android.content.Context;

/**
 * App-lifetime hook: set up in MyApplication.onCreate, released in onTerminate.
 */
public class Launcher {

    private static Launcher instance;

    private Context context;

    private Launcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new Launcher(context);
    }

    public static Launcher getInstance() {
        return instance;
    }

    public void release(Context context) {
        this.context = null;
        instance = null;
    }
}
