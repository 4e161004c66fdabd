/*
 * Eager singleton whose start method ignores the given context and does nothing, so calling it has
 * no effect.
 */
package com.nornenex.ezhouxing;

import android.content.Context;

/**
 * Debug-build hook, started by MyApplication only when CommonUtils.debug is set.
 */
public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    public void start(Context context) {
    }
}
