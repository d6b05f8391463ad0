/*
 * Builds the ordered list of bundles to update: high-priority bundles come first, followed by
 * every other known bundle not already listed, so each name appears once. Three fixed bundle names
 * are then dropped. An empty result ends the flow as successful with errorCode 31; otherwise the
 * list is stored in param.bundles for later steps.
 */
package com.taobao.update.lightapk.steps2;

import com.taobao.update.framework.Step;
import com.taobao.update.lightapk.BundleInstallParams;
import com.taobao.update.lightapk.install.BundleManager;

import java.util.List;

public class PriorityBundleStep implements Step<BundleInstallParams> {


    @Override
    public void execute(BundleInstallParams param) {
        BundleManager manager = BundleManager.instance();
        List<String> updateBundles = manager.getHighPriorityBundles();
        List<String> otherBundles = manager.getAllBundles();
        // The contains check keeps the high-priority order and skips duplicates, e.g. high [a] and
        // all [b, a] give [a, b].
        for (String name : otherBundles) {
            if (!updateBundles.contains(name)) {
                updateBundles.add(name);
            }
        }
        updateBundles.remove("com.taobao.barrier");
        updateBundles.remove("com.atlas.test");
        updateBundles.remove("com.taobao.debugsetting");
        if (updateBundles == null || updateBundles.isEmpty()) {
            param.success = true;
            // nothing left to update
            param.errorCode = 31;
        } else {
            param.bundles = updateBundles;
        }
    }
}
