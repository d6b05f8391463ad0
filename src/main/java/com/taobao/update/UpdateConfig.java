package com.taobao.update;

import com.taobao.update.adapter.LogImpl;
import com.taobao.update.adapter.ThreadExecutor;

/**
 * What the app tells the update SDK.
 */
public class UpdateConfig {
    /** Channel id and app group sent with the update query. */
    public String ttid;
    public String group;
    public boolean isOutApk;
    /** Seconds between the app's exit and the kill that activates an installed bundle update. */
    public int delayedKillAppTime;
    /** Ask the user before the downloaded APK is installed. */
    public boolean popDialogBeforeInstall;
    public ThreadExecutor threadExecutorImpl;
    public boolean push;
    public LogImpl logImpl;
    /** UI services created by the SDK when the app registers no instance of them. */
    public Class<?> uiConfirmClass;
    public Class<?> uiToastClass;
    public Class<?> uiNotifyClass;
    /** Check for updates each time the app comes to the foreground. */
    public boolean foregroundRequest;
}
