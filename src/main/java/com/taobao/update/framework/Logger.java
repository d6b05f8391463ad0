package com.taobao.update.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.update.UpdateConfig;
import com.taobao.update.adapter.LogImpl;
import com.taobao.update.adapter.UIConfirm;
import com.taobao.update.adapter.UIToast;
import com.taobao.update.ui.ConfirmDialogCallback;

/**
 * Logging and user messages of the SDK, through the LogImpl and UI services the app gives.
 */
public class Logger {
    private static final String TAG = "update-sdk";

    /** Set when a bundle update has been installed in this process. */
    public static boolean sBundleUpdateSuccess = false;

    /** Light-APK bundles are installed as soon as they are downloaded, else queued for background. */
    public static boolean installBundleAfterDownload = false;

    public static Context getContext() {
        return UpdateRuntime.getContext();
    }

    private static LogImpl logImpl() {
        UpdateConfig config = UpdateRuntime.getConfig();
        return config == null ? null : config.logImpl;
    }

    public static void log(String msg) {
        LogImpl impl = logImpl();
        if (impl != null) {
            impl.debug(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void log(String msg, Throwable e) {
        LogImpl impl = logImpl();
        if (impl != null) {
            impl.error(TAG, msg, e);
        } else {
            Log.e(TAG, msg, e);
        }
    }

    public static void tips(boolean debug, String tag, String msg) {
        log(tag + ": " + msg);
        if (debug) {
            toast(msg);
        }
    }

    public static void toast(final String msg) {
        final UIToast toast = ServiceLocator.getInstance(UIToast.class);
        if (toast == null) {
            log("toast: " + msg);
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                toast.toast(msg);
            }
        });
    }

    /**
     * Shows the confirm UI on the main thread; callers may block until the callback answers. With
     * no confirm UI registered the answer is a cancel.
     */
    public static void doUIAlertForConfirm(final String msg, final ConfirmDialogCallback callback) {
        final UIConfirm confirm = ServiceLocator.getInstance(UIConfirm.class);
        if (confirm == null) {
            log("no confirm UI, cancel: " + msg);
            callback.onCancel();
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                confirm.alertForConfirm(msg, callback);
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
