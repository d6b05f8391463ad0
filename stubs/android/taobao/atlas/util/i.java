/*
 * Stand-in for the app container's small utilities: key-point logging (to android.util.Log) and
 * the app's PackageInfo.
 */
package android.taobao.atlas.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class i {
    private static final String TAG = "AppContainer";

    private i() {
    }

    public static void appendLog(String key, Object value) {
        Log.i(TAG, key + ": " + value);
    }

    public static void persisitKeyPointLog(String key) {
        Log.i(TAG, "key point: " + key);
    }

    /** The PackageInfo of the context's own package, or null when it cannot be had. */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info for " + context.getPackageName(), e);
            return null;
        }
    }
}
