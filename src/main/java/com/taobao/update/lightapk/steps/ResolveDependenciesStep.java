/*
 * Looks up the total dependency list of params.bundleName in the bundle listing and appends it,
 * plus the bundle itself, to params.bundles. An empty name fails without an error code; a bundle
 * with no listing entry fails with -61.
 */
package com.taobao.update.lightapk.steps;

import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.bundleInfo.b;
import android.text.TextUtils;

import com.taobao.update.framework.Step;
import com.taobao.update.lightapk.BundleInstallParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类用于抽取解析依赖包的工作。
 *
 * 根据配置文件中，获取bundle的依赖包。
 */
public class ResolveDependenciesStep implements Step<BundleInstallParams> {

    /**
     * 根据包名获取该包的依赖包列表
     * @param bundleName 包名
     * @return 依赖的包名列表
     */
    private List<String> getDependencyList(String bundleName) {
        List<String> depList = new ArrayList<String>();

        //获取全部依赖
        BundleListing bundleListing = b.instance().getBundleInfo();
        // With no listing, or no entry for the bundle, the list stays empty and execute reports -61.
        if (bundleListing == null || bundleListing.getBundles() == null) {
            return depList;
        }
        BundleListing.a bundleInfo = bundleListing.getBundles().get(bundleName);
        if (bundleInfo == null) {
            return depList;
        }
        depList.addAll(bundleInfo.getTotalDependency());
        // Makes sure the requested bundle is resolved too. For a bundle x whose total dependencies
        // are [y, z], the result is [y, z, x]; if x is already listed, it keeps its position.
        if (!depList.contains(bundleName)) {
            depList.add(bundleName);
        }
        return depList;
    }

    @Override
    public void execute(BundleInstallParams params) {
        if (TextUtils.isEmpty(params.bundleName)) {
            params.success = false;
        } else {
            List<String> depList = getDependencyList(params.bundleName);
            if (null != depList && !depList.isEmpty()) {
                // Appends without removing entries already present in params.bundles.
                params.bundles.addAll(depList);
            } else {
                params.success = false;
                params.errorCode = -61;
            }
        }
    }
}
