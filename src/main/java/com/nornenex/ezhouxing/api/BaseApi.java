/*
 * Base class that keeps the Context each API subclass is constructed with.
 */
package com.nornenex.ezhouxing.api;

import android.content.Context;

/**
 * 各API基类
 */
public class BaseApi {

    protected Context context;

    public BaseApi(Context context){
        this.context = context;
    }

}
