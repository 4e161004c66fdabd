/*
 * Looks up resource ids by name in the app's own package through getIdentifier, using the
 * Resources and package name stored by init. Before init, every id getter returns 0. getString
 * then returns the name wrapped in markers, so getString("loading_tip") returns "!!loading_tip!!".
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
    private static Resources resources;
    private static String packageName;
    /**
     * getIdentifier returns 0 when no resource of that name and type exists, and the other getters
     * share this behaviour.
     */
    public static int getAnimId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "anim", packageName);
    }

    public static void init(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public static int getColorId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "color", packageName);
    }

    public static int getDrawableId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "drawable", packageName);
    }

    public static int getLayoutId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "layout", packageName);
    }

    public static int getViewId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "id", packageName);
    }

    public static int getStringId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "string", packageName);
    }

    public static String getString(String str) {
        if (resources == null)
            return (new StringBuilder("!!")).append(str).append("!!").toString();
        int i = getStringId(str);
        // An unknown name gives an empty string instead of an exception from getString(0).
        return i == 0 ? "" : resources.getString(i);
    }

    public static int getStyleId(String str) {
        return resources == null ? 0 : resources.getIdentifier(str, "style", packageName);
    }
}
