/*
 * Starts the update setup five seconds after the application is created, on the main handler. The
 * same delayed runnable then listens for the check-update broadcast, which triggers a forced
 * check. The receiver is registered only after UpdateManager.initUpdate has returned, so no
 * broadcast can reach it before that setup has run.
 */
package com.yunos.tv.edu.update;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.yunos.tv.edu.MainHandler;
import com.yunos.tv.edu.base.log.Logger;

public class EduUpdateApplication extends Application {
    public static final String TAG = "EduUpdateApplication";
    public static final String ACTION_CHECK_UPDATE = "com.yunos.tv.edu.update.action.check";
    public static final String BROADCAST_KEY_ISTOASK = "showToast";

    // BroadcastReceiver:收到广播时检查更新
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_CHECK_UPDATE.equals(intent.getAction())) {
                // The toast flag defaults to false when the extra is missing, so broadcasts
                // without it keep update toasts hidden.
                boolean needShowToast = intent.getBooleanExtra(BROADCAST_KEY_ISTOASK, false);
                UpdateManager.doAsyncForceUpdate(needShowToast);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        MainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateManager.initUpdate();

                //注册升级检查广播
                IntentFilter filter = new IntentFilter();
                filter.addAction(EduUpdateApplication.ACTION_CHECK_UPDATE);
                EduUpdateApplication.this.getApplicationContext().registerReceiver(mUpdateReceiver, filter);
            }
        }, 5 * 1000);
    }
}
