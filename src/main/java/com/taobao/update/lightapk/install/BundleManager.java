package com.taobao.update.lightapk.install;

import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.bundleInfo.b;
import android.text.TextUtils;

import com.taobao.update.datasource.DataSourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The light-APK bundles to fetch: those of the container's bundle listing, the ones named in the
 * setting "lightapk.priority.bundles" (comma separated) first.
 */
public class BundleManager {
    public static final String PRIORITY_KEY = "lightapk.priority.bundles";
    private static final BundleManager instance = new BundleManager();

    public static BundleManager instance() {
        return instance;
    }

    /** A new list of the listed bundles that the setting names, in the setting's order. */
    public List<String> getHighPriorityBundles() {
        List<String> all = getAllBundles();
        List<String> bundles = new ArrayList<>();
        for (String name : DataSourceManager.sUpdateAdapter.getConfig(PRIORITY_KEY, "").split(",")) {
            name = name.trim();
            if (!TextUtils.isEmpty(name) && all.contains(name) && !bundles.contains(name)) {
                bundles.add(name);
            }
        }
        return bundles;
    }

    /** A new list of every bundle of the listing; empty without a listing. */
    public List<String> getAllBundles() {
        BundleListing listing = b.instance().getBundleInfo();
        List<String> bundles = new ArrayList<>();
        if (listing != null && listing.getBundles() != null) {
            bundles.addAll(listing.getBundles().keySet());
        }
        return bundles;
    }
}
