package com.taobao.update.bundle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;

import com.taobao.update.utils.AppInfo;

/**
 * Receives the exit alarm set after a bundle update: ends the app if it is still in the
 * background, so that the update is active at the next start.
 */
public class BundleInstalledExitAppReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.taobao.update.bundle.action.BUNDLEINSTALLED_EXIT_APP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BundleUpdateManager.foreground) {
            return;
        }
        cancelAlarmService();
        c.getInstance().clearActivityStack();
        AppInfo.killChildProcesses(context);
        Process.killProcess(Process.myPid());
    }

    public static void cancelAlarmService() {
        Context context = RuntimeVariables.androidApplication;
        Intent intent = new Intent(context, BundleInstalledExitAppReceiver.class);
        intent.setAction(ACTION);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
