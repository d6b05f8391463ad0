package com.taobao.update.apk.cache;

import android.content.Context;
import android.taobao.atlas.runtime.RuntimeVariables;

import java.io.File;

/**
 * Where a downloaded APK is kept, one file per version, in the app's external cache (readable by
 * the system installer) or its cache.
 */
public class ApkCacheManager {
    public static final ApkCacheManager instance = new ApkCacheManager();

    public File getApkFile(String version) {
        Context context = RuntimeVariables.androidApplication;
        File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(root, "apk");
        dir.mkdirs();
        return new File(dir, "update_" + version + ".apk");
    }

    /** Drops the kept APK of that version. */
    public void clear(String version) {
        getApkFile(version).delete();
    }
}
