package com.taobao.update.bundle;

import android.text.TextUtils;

import com.taobao.atlas.update.model.UpdateInfo;

import java.util.List;

/**
 * One dynamic bundle update as the "dynamic" section's bundles list gives it.
 */
public class BundleUpdateData {
    public String patchUrl;
    public String httpsUrl;
    public String md5;
    public long size;
    /** The version the app has after the update. */
    public String version;
    public boolean urgent;
    public String urgentInfo;
    /** 4: download on any network, else not over mobile data. */
    public int updateStrategy;
    public List<UpdateInfo.Item> updateBundles;
    public boolean rollback;

    public String getUpdateVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return !TextUtils.isEmpty(httpsUrl) ? httpsUrl : patchUrl;
    }
}
