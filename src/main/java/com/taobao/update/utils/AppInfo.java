/*
 * Static queries about the running app and device, read through
 * RuntimeVariables.androidApplication, which must be set before they are called. getNetworkType
 * sorts the active network into the four NETWORK_ constants, and shouldSilentDownload decides from
 * that kind.
 */
package com.taobao.update.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Facts about the app and the device, for the app the host runs (RuntimeVariables).
 */
public class AppInfo {
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_OTHER = 3;

    public static String getVersionName() {
        try {
            Context context = RuntimeVariables.androidApplication;
            // A missing package or an unset application throws into the catch, so callers get an
            // empty string rather than null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getString(int resId) {
        return RuntimeVariables.androidApplication.getString(resId);
    }

    /**
     * NETWORK_NONE when not connected, else the kind of the active network.
     */
    public static int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeVariables.androidApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not yet connected all
        // count as NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            // Any other connected type, such as Ethernet, becomes NETWORK_OTHER.
            default:
                return NETWORK_OTHER;
        }
    }

    public static <T> T toJavaObject(JSONObject json, Class<T> clazz) {
        // Going through the JSON text lets fastjson map the fields onto the target class.
        return JSON.parseObject(json.toString(), clazz);
    }

    /**
     * Kills the app's other processes, leaving this one.
     */
    public static void killChildProcesses(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matching the uid keeps other apps' processes out, and the pid check spares the
            // caller.
            if (process.uid == Process.myUid() && process.pid != Process.myPid()) {
                Process.killProcess(process.pid);
            }
        }
    }

    public static boolean hasEnoughSpace(String path, long bytes) {
        // getUsableSpace gives 0 for a path that does not exist, so any positive request then
        // fails.
        return new File(path).getUsableSpace() >= bytes;
    }

    /**
     * Light-APK bundles are fetched silently only over a network that is not mobile data.
     */
    public static boolean shouldSilentDownload() {
        int type = getNetworkType();
        // Wi-Fi and NETWORK_OTHER qualify, while offline and mobile data do not.
        return type != NETWORK_NONE && type != NETWORK_MOBILE;
    }
}
