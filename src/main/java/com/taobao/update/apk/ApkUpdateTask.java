/*
 * Drives one APK update from the "main" section's data to the system installer on the calling
 * thread. It first checks the version against the installed one, then uses or downloads the
 * version's cached file and checks its md5. An optional confirm comes next. Each failure goes
 * through fail, which fills the result and tells the UI. The waits on the download and on the
 * dialog turn the asynchronous callbacks into this blocking flow.
 */
package com.taobao.update.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.text.TextUtils;

import com.taobao.download.DownloadManager;
import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.download.request.DownloadRequest;
import com.taobao.update.UpdateConfig;
import com.taobao.update.apk.cache.ApkCacheManager;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.framework.UpdateRuntime;
import com.taobao.update.ui.ConfirmDialogCallback;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.utils.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Updates the app to a newer APK: fetches it into the cache (a kept file with the right md5 is
 * used again), checks its md5, asks the user when the config says so, then starts the installer.
 * Blocks the calling thread. With notify the user sees the download through the registered
 * download listener.
 */
public class ApkUpdateTask {

    /**
     * Error codes: -10 when the version is not newer, the downloader's own code when the download
     * fails, and -150 when the downloaded file's md5 is wrong. A cancelled confirm leaves the code
     * unset and returns only "取消安装".
     */
    public UpdateResult execute(boolean notify, MainUpdateData data) {
        final UpdateResult result = new UpdateResult();
        // Progress goes to the user only when notify is set and a DownloadListener service is
        // registered. Otherwise ui is null and every UI call below is skipped.
        final com.taobao.update.adapter.DownloadListener ui = notify
                ? onMainThread(ServiceLocator.getInstance(com.taobao.update.adapter.DownloadListener.class)) : null;
        if (!isNewer(data.version, AppInfo.getVersionName())) {
            return fail(result, ui, -10, "当前已是最新版本");
        }
        // The file name carries the version, so an earlier complete download of the same version
        // is found here. When its md5 matches, the download is skipped.
        final File apk = ApkCacheManager.instance.getApkFile(data.version);
        if (!Md5Utils.isMd5Same(data.md5, apk.getAbsolutePath())) {
            download(data, apk, result, ui);
            // success comes from the downloader's onFinish. errorCode holds the code of the last
            // onDownloadError, if one was reported.
            if (!result.success) {
                return fail(result, ui, result.errorCode, "下载失败");
            }
            if (!Md5Utils.isMd5Same(data.md5, apk.getAbsolutePath())) {
                // The bad file is removed so the next attempt downloads it again instead of
                // failing the same check.
                apk.delete();
                return fail(result, ui, -150, "md5校验失败");
            }
        }
        if (ui != null) {
            ui.notifyDownloadFinish("下载完成");
        }
        UpdateConfig config = UpdateRuntime.getConfig();
        // With no config, or popDialogBeforeInstall off, the installer starts without asking.
        if (config != null && config.popDialogBeforeInstall && !confirmInstall(data)) {
            result.success = false;
            result.errorMsg = "取消安装";
            return result;
        }
        Logger.log("apk " + data.version + " ready, starting the installer: " + apk);
        Context context = RuntimeVariables.androidApplication;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // The activity is started from the application context, which Android allows only with a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return result;
    }

    /** The download listener shows UI, so each call is handed to the main thread. */
    private static com.taobao.update.adapter.DownloadListener onMainThread(final com.taobao.update.adapter.DownloadListener ui) {
        // Each call captures its argument and posts it, so download threads never touch the
        // listener directly.
        return ui == null ? null : new com.taobao.update.adapter.DownloadListener() {
            @Override
            public void notifyDownloadProgress(final int percentage) {
                Logger.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ui.notifyDownloadProgress(percentage);
                    }
                });
            }

            @Override
            public void notifyDownloadError(final String msg) {
                Logger.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ui.notifyDownloadError(msg);
                    }
                });
            }

            @Override
            public void notifyDownloadFinish(final String msg) {
                Logger.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ui.notifyDownloadFinish(msg);
                    }
                });
            }
        };
    }

    /**
     * Returns the same result object, so callers can return the call directly.
     */
    private static UpdateResult fail(UpdateResult result, com.taobao.update.adapter.DownloadListener ui, int code, String msg) {
        Logger.log("apk update failed: " + code + " " + msg);
        result.success = false;
        result.errorCode = code;
        result.errorMsg = msg;
        if (ui != null) {
            ui.notifyDownloadError(msg);
        }
        return result;
    }

    private static void download(MainUpdateData data, File apk, final UpdateResult result,
                                 final com.taobao.update.adapter.DownloadListener ui) {
        // packageUrl is preferred, and downloadUrl is used only when packageUrl is empty or null.
        DownloadItem item = new DownloadItem(TextUtils.isEmpty(data.packageUrl) ? data.downloadUrl : data.packageUrl);
        item.name = apk.getName();
        item.md5 = data.md5;
        item.size = data.size;
        DownloadRequest request = new DownloadRequest();
        request.downloadList = new ArrayList<>();
        request.downloadList.add(item);
        request.options = new DownloadOptions();
        // The file is stored in the cached file's folder under its name, so it lands exactly at
        // the path getApkFile returned.
        request.options.fileStorePath = apk.getParent();
        request.options.bizId = "apkupdate";
        request.options.foreground = true;
        // The listener runs asynchronously. The latch holds this thread until onFinish, which sets
        // the outcome before counting down.
        final CountDownLatch latch = new CountDownLatch(1);
        DownloadManager.getInstance().download(request, new DownloadListener() {
            @Override
            public void onDownloadError(String url, int errorCode, String errorMsg) {
                result.errorCode = errorCode;
                Logger.log("apk download error " + errorCode + " " + errorMsg + " " + url);
            }

            @Override
            public void onDownloadFinish(String url, String filePath) {
            }

            @Override
            public void onDownloadProgress(int progress) {
                if (ui != null) {
                    ui.notifyDownloadProgress(progress);
                }
            }

            @Override
            public void onFinish(boolean allSuccess) {
                result.success = allSuccess;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            result.success = false;
        }
    }

    /** Whether version is above current, comparing the dotted numbers in order. */
    static boolean isNewer(String version, String current) {
        // A missing version becomes an empty list, which compares as all zeros.
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = current == null ? new String[0] : current.split("\\.");
        // Missing parts count as 0. "1.10.0" against "1.9.3" gives true at the second part (10 >
        // 9). "2.0" against "2.0.0" is equal everywhere, so it gives false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0;
            long y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /**
     * Parts are trimmed, and a part that is not a number, such as "beta", counts as 0.
     */
    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Blocks until the user answers. Only onConfirm sets the flag, which the one-element array
     * carries out of the anonymous callback. Cancel or an interrupt gives false.
     */
    private static boolean confirmInstall(MainUpdateData data) {
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] confirmed = new boolean[1];
        // The update's own info text is shown when present. Otherwise a default question naming
        // the version is used.
        Logger.doUIAlertForConfirm(TextUtils.isEmpty(data.info) ? "新版本 " + data.version + " 已下载，是否安装？" : data.info,
                new ConfirmDialogCallback() {
                    @Override
                    public void onConfirm() {
                        confirmed[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onCancel() {
                        latch.countDown();
                    }

                    @Override
                    public String getTitleText() {
                        return "安装";
                    }

                    @Override
                    public String getConfirmText() {
                        return "安装";
                    }

                    @Override
                    public String getCancelText() {
                        return "取消";
                    }
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return false;
        }
        return confirmed[0];
    }
}
