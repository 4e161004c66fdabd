/*
 * Holds at most one Launcher: each init replaces the previous instance, release clears it, and
 * getInstance returns null before init and after release.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;

/**
 * App-lifetime hook: set up in MyApplication.onCreate, released in onTerminate.
 */
public class Launcher {

    private static Launcher instance;

    public static void init(Context context) {
        instance = new Launcher();
    }

    public static Launcher getInstance() {
        return instance;
    }

    public void release(Context context) {
        instance = null;
    }
}
