/*
 * Configures and holds the update SDK instance and drives forced update checks. initUpdate
 * registers the confirm and notify adapters and fills an UpdateConfig that routes threads and logs
 * into the app's ThreadPool and Logger. It then builds the SDK and, unless the process check stops
 * it, starts a first check. doAsyncForceUpdate stores the shared toast flag that UIToastHide reads
 * later, then runs startUpdate on the pool. onExit, onBackground and onForeground do nothing while
 * mSdk is null.
 */
package com.yunos.tv.edu.update;

import android.app.Activity;
import android.app.Dialog;
import android.taobao.atlas.framework.a.b;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.widget.Toast;

import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateConfig;
import com.taobao.update.UpdateSdk;
import com.taobao.update.adapter.LogImpl;
import com.taobao.update.adapter.ThreadExecutor;
import com.taobao.update.adapter.UIToast;
import com.taobao.update.adapter.impl.UINotify;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.framework.UpdateRuntime;
import com.taobao.update.utils.ProcessUtils;
import com.taobao.tao.LightApkConfig;
import com.yunos.tv.common.thread.ThreadPool;
import com.yunos.tv.edu.base.info.AppInfo;
import com.yunos.tv.edu.base.info.ChannelInfo2;
import com.yunos.tv.edu.base.log.Logger;
import com.yunos.tv.edu.base.utils.AppUtils;
import com.yunos.tv.edu.bundle.update.R;

public class UpdateManager {
    public static volatile UpdateSdk mSdk;

    private static final String TAG = "UpdateManager";

    private static boolean mNeedShowToast = false;

    public static void doAsyncForceUpdate(boolean needShowToast) {
        // The flag is set before the task is queued and stays until the next call, so toasts
        // follow the most recent caller's choice.
        mNeedShowToast = needShowToast;
        ThreadPool.submit(new Runnable() {         //异步调用
            @Override
            public void run() {
                // Locking on the DataSourceManager instance serialises the checks queued here. Two
                // calls made back to back run startUpdate one after the other.
                synchronized (DataSourceManager.getInstance()) {
                    Logger.d(TAG, " start a force update: startUpdate ");
                    DataSourceManager.getInstance().startUpdate(false, true);
                }
            }
        });
    }

    public static void initUpdate() {
        Logger.i(TAG, "initUpdate...");
        final UpdateConfirmDialog dialog = new UpdateConfirmDialog();
        UINotify uiNotify = new UINotify();
        // One UINotify object is registered under both the notify and sysnotify keys.
        ServiceLocator.registerInstance("UIConfirm", dialog);
        ServiceLocator.registerInstance("notify", uiNotify);
        ServiceLocator.registerInstance("sysnotify", uiNotify);

        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.ttid = AppInfo.getTtid();
        updateConfig.group = ChannelInfo2.getGroup();
        updateConfig.isOutApk = false;
        updateConfig.delayedKillAppTime = 2;
        updateConfig.popDialogBeforeInstall = false;
        ThreadExecutor threadExecutor = new ThreadExecutor() {

            @Override
            public void execute(Runnable command) {
                ThreadPool.execute(command);
            }

        };
        updateConfig.threadExecutorImpl = threadExecutor;
        updateConfig.push = true;
        LogImpl logImpl = new LogImpl() {
            @Override
            public void error(String tag, String msg, Throwable... tr) {
                // The varargs may be empty, so only the first Throwable is passed on, or null when
                // none was given.
                Logger.e(tag, msg, tr.length > 0 ? tr[0] : null);
            }

            @Override
            public void debug(String tag, String msg) {
                Logger.d(tag, msg);
            }
        };
        updateConfig.logImpl = logImpl;
        updateConfig.uiConfirmClass = UpdateConfirmDialog.class;
        updateConfig.uiToastClass = UIToastHide.class;
        updateConfig.uiNotifyClass = UINotify.class;

        Logger.i(TAG, "initUpdate...builder");
        UpdateBuilder updateBuilder = new UpdateBuilder(updateConfig)
                .enableApkUpdate()
                .enableLightApk(new LightApkConfig())
                .enableNativeLibUpdate(true)
                .enableBundleUpdate();

        Logger.i(TAG, "initUpdate...create new sdk.");
        // UpdateRuntime.init needs an application. While the runtime variable is still null, it is
        // first filled from AppUtils.application.
        if (RuntimeVariables.androidApplication == null) {
            Logger.d("update-sdk", "RuntimeVariables.androidApplication = null");
            RuntimeVariables.androidApplication = AppUtils.application;
        }
        UpdateRuntime.init(RuntimeVariables.androidApplication, updateConfig);
        mSdk = new UpdateSdk(updateBuilder);

        //非主进程不继续初始化
        if (UpdateRuntime.getContext() == null) {
            String processName = ProcessUtils.getProcessName(RuntimeVariables.androidApplication);
            UpdateRuntime.processName = processName;
            Logger.d("update-sdk", "initialize app in process " + processName);
            if (!processName.equals(RuntimeVariables.androidApplication.getPackageName())) {
                Logger.d("update-sdk", "not allow to init ");
                return;
            }
        }

        // The reminder factory builds a plain Dialog for the given activity, styled with
        // popup_update_dialog_style.
        RuntimeVariables.sReminder = new b() {
            public Dialog createReminderDialog(Activity activity, String message) {
                return new Dialog(activity, R.style.popup_update_dialog_style);
            }
        };

        Logger.i(TAG, "initUpdate...sdk return ");
        // The startup check passes false, so its toasts stay hidden until a caller asks for them.
        doAsyncForceUpdate(false);
        Logger.i(TAG, "UpdateSDK Init success");
    }

    /*
     * 程序退出
     */
    public static void onExit() {
        if (mSdk != null) {
            Logger.i(TAG, "call sdk.onExit()");
            mSdk.onExit();
        }
    }

    /*
     * 程序到后台
     */
    public static void onBackground() {
        if (mSdk != null) {
            Logger.i(TAG, "call sdk.onBackground()");
            mSdk.onBackground();
        }
    }

    /**
     * check becomes the toast flag for the forced check that runs after onForeground.
     */
    public static void onForeground(boolean check) {
        if (mSdk != null) {
            mSdk.onForeground();
            doAsyncForceUpdate(check);
        }
    }

    /**
     * Logs every toast message together with the current flag. It shows the message as a long
     * toast on the application context only when the flag is true.
     */
    public static class UIToastHide implements UIToast {
        @Override
        public void toast(String msg) {
            Logger.i("update", "Toast:" + msg + ", show?" + mNeedShowToast);
            if (mNeedShowToast) {
                Toast.makeText(RuntimeVariables.androidApplication, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
