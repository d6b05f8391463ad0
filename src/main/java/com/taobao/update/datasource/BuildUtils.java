/*
 * Tells whether the app is debuggable, from the FLAG_DEBUGGABLE bit of its application info. A
 * null context counts as not debuggable.
 */
package com.taobao.update.datasource;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class BuildUtils {
    public static boolean isDebug(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
