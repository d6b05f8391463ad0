/*
 * Turns the SDK's download callbacks into one system notification that is updated in place. During
 * the download it shows a percentage with a bar and cannot be dismissed. On finish or error it
 * shows the given message with no bar and clears when tapped.
 */
package com.taobao.update.adapter.impl;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.adapter.DownloadListener;

/**
 * Shows the APK download in a system notification: its progress, then its end or its error.
 */
public class UINotify implements DownloadListener {
    /**
     * Every call posts under this id, so each update replaces the previous notification instead of
     * adding one.
     */
    static final int NOTIFY_ID = 1101;

    private void notify(int icon, String text, int progress, boolean ongoing) {
        Context context = RuntimeVariables.androidApplication;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle("应用更新")
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        // Callers pass -1 for the end states, which leaves out the progress bar.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, builder.build());
    }

    @Override
    public void notifyDownloadProgress(int percentage) {
        // For example, 42 gives the text "正在下载 42%" and a bar at 42 of 100, marked ongoing.
        notify(android.R.drawable.stat_sys_download, "正在下载 " + percentage + "%", percentage, true);
    }

    @Override
    public void notifyDownloadError(String msg) {
        notify(android.R.drawable.stat_notify_error, msg, -1, false);
    }

    @Override
    public void notifyDownloadFinish(String msg) {
        notify(android.R.drawable.stat_sys_download_done, msg, -1, false);
    }
}
