/*
 * Removes from the pending list every bundle that already exists. Each remaining bundle must then
 * have a listing entry with a non-empty URL, and urlBundleMap records URL to bundle name for the
 * later steps. A failure only sets success to false and sets no error code.
 */
package com.taobao.update.lightapk.steps;

import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.bundleInfo.b;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.lightapk.BundleInstallParams;
import com.taobao.update.lightapk.install.BundleInstaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundle安装包是否存在的校验类
 *
 * <p/>
 * 对依赖包进行逐一校验，如果存在该包，则从依赖包列表移除该包，检查依赖包是否完整，即是否有对应的bundle的配置信息，如果没有则安装步骤不可继续。
 *
 */
public class CheckExistingStep implements Step<BundleInstallParams> {

    @Override
    public void execute(BundleInstallParams params) {
        List<String> bundles = params.bundles;
        BundleListing bundleListing = b.instance().getBundleInfo();
        List<String> needRemoveBundle = new ArrayList<String>();
        for (String bundle : bundles) {
            if (BundleInstaller.isBundleExist(bundle)) {
                needRemoveBundle.add(bundle);
            }
        }
        // removeAll changes params.bundles in place, so the download and install steps see only
        // the missing bundles. If every bundle exists, the list becomes empty and the step
        // succeeds.
        bundles.removeAll(needRemoveBundle);
        if (null == bundles || null == bundleListing || !isBundleInfoComplete(bundles, bundleListing, params)) {
            params.success = false;
        }
    }

    /**
     * 检查bundle的基本信息是否完整，如果不完整，一般会影响进一步安装操作。
     */
    public boolean isBundleInfoComplete(List<String> bundles, BundleListing bundleListing, BundleInstallParams params) {
        for (String bundle : bundles) {
            BundleListing.a bundleInfo = bundleListing.getBundles().get(bundle);
            if (null == bundleInfo || TextUtils.isEmpty(bundleInfo.getUrl())) {
                Logger.log("bundleInfo exception :" + JSON.toJSONString(bundleInfo));
                // Stops at the first bad entry, so urlBundleMap may already hold the bundles
                // checked before it.
                return false;
            } else {
                params.urlBundleMap.put(bundleInfo.getUrl(), bundle);
            }
        }
        return true;
    }
}
