/*
 * Collects which update kinds UpdateSdk should create components for, through chained calls on one
 * builder. UpdateSdk reads the package-private fields directly.
 */
package com.taobao.update;

import com.taobao.tao.LightApkConfig;

/**
 * Chooses the kinds of update the SDK runs.
 */
public class UpdateBuilder {
    final UpdateConfig config;
    boolean apkUpdate;
    boolean bundleUpdate;
    boolean nativeLibUpdate;
    /**
     * A non-null value turns on the light APK component. There is no separate flag for it.
     */
    LightApkConfig lightApkConfig;

    public UpdateBuilder(UpdateConfig config) {
        this.config = config;
    }

    public UpdateBuilder enableApkUpdate() {
        apkUpdate = true;
        return this;
    }

    public UpdateBuilder enableLightApk(LightApkConfig lightApkConfig) {
        this.lightApkConfig = lightApkConfig;
        return this;
    }

    /**
     * Unlike the other switches, this one takes a flag, so a later call with false turns the
     * native library update off again.
     */
    public UpdateBuilder enableNativeLibUpdate(boolean enable) {
        nativeLibUpdate = enable;
        return this;
    }

    public UpdateBuilder enableBundleUpdate() {
        bundleUpdate = true;
        return this;
    }
}
