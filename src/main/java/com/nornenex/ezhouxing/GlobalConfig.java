/*
 * Keeps the device id, session id and timestamp map as static fields for the whole process.
 */
package com.nornenex.ezhouxing;

import java.util.Map;

/**
 * 存储配置项
 */
public class GlobalConfig {

    public static String deviceId;
    public static String sessionId;
    public static Map<String,Long> timestamps;

}
