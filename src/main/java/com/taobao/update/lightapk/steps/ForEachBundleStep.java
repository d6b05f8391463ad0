/*
 * Runs the parent's dependency resolution once for each listed bundle, setting it as
 * params.bundleName, so every result is appended to the shared params.bundles.
 */
package com.taobao.update.lightapk.steps;

import com.taobao.update.lightapk.BundleInstallParams;

import java.util.Iterator;
import java.util.List;

/**
 * 对多个bundle逐一解析依赖包的步骤
 *
 */
public class ForEachBundleStep extends ResolveDependenciesStep {

    private List<String> bundles;

    public ForEachBundleStep(List<String> bundleList) {
        // Keeps the caller's list itself, not a copy.
        bundles = bundleList;
    }

    @Override
    public void execute(BundleInstallParams params) {
        Iterator<String> iterator = bundles.iterator();
        while (iterator.hasNext()) {
            params.bundleName = iterator.next();
            // A failure does not stop the loop, and a dependency shared by several bundles is
            // appended once for each of them.
            super.execute(params);
        }
    }
}
