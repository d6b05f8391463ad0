/*
 * Installs a downloaded bundle archive, and tells whether a named bundle is already present.
 * installBundle reads the archive's package name. If a lookup on a already returns a bundle it
 * skips the install; otherwise it installs the archive. isBundleExist is what CheckExistingStep
 * uses to drop bundles before anything is downloaded.
 */
package com.taobao.update.lightapk.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.bundleInfo.b;
import android.taobao.atlas.framework.a;
import android.taobao.atlas.framework.g;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.update.framework.Logger;

import java.io.File;

/**
 * 安装bundle的安装器类
 */
public class BundleInstaller {

    /**
     * 安装bundle，安装后删除安装文件
     */
    public synchronized static int installBundle(String bundlePath,Context mContext) {
        File file = new File(bundlePath);
        // Returns 40, the same code as success, when the path is unusable. DownloadStep names
        // files with dots turned into underscores, so a dotted package name passes the "_" test.
        if (!file.exists() || TextUtils.isEmpty(bundlePath) || bundlePath.indexOf("_") == -1) {
            return 40;
        }
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(bundlePath, 0);
            if (packageInfo == null) {
                return -42;
            }
            if(null != a.getInstance().getBundle(packageInfo.packageName)){
                Log.d("BundleInstallManager", " bundle exist "+ bundlePath);
                return 40;
            }
            a.getInstance().installBundle(packageInfo.packageName, new File(bundlePath));
            Logger.log("BundleInstallManager" +"  install bundle success " + bundlePath);
            return 40;
        } catch (Throwable e) {
            e.printStackTrace();
            return -43;
        } finally {
            // Runs after every return inside try, so the archive is removed whether it was
            // installed, skipped as existing, or failed with -42 or -43.
            file.delete();
        }
    }

    /**
     * 判断Bundle是否已经存在
     */
    public static boolean isBundleExist(String bundleName){
        BundleListing.a bundleInfo = b.instance().getBundleInfo(bundleName);
        // Any one of the three lookups being non-null is enough. The first one needs the listing
        // entry's unique tag, so it is skipped when the bundle has no entry.
        if(null != bundleInfo && null != g.getInstalledBundle(bundleName, bundleInfo.getUnique_tag())){
            return true;
        }
        if(null != a.getInstance().getBundle(bundleName)){
            return true;
        }
        if(b.instance().isInternalBundle(bundleName)){
            return true;
        }
        return false;
    }

}
