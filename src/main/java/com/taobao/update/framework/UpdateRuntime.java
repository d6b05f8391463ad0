package com.taobao.update.framework;

import android.content.Context;

import com.taobao.update.UpdateConfig;
import com.taobao.update.utils.ProcessUtils;

/**
 * Process-wide state of the SDK. The context is kept only in the app's main process, so
 * getContext() is null in any other process.
 */
public class UpdateRuntime {
    public static String processName;

    private static Context sContext;
    private static UpdateConfig sConfig;

    public static void init(Context context, UpdateConfig config) {
        sConfig = config;
        processName = ProcessUtils.getProcessName(context);
        sContext = context.getPackageName().equals(processName) ? context : null;
    }

    public static Context getContext() {
        return sContext;
    }

    public static UpdateConfig getConfig() {
        return sConfig;
    }
}
