/*
 * Builds b from the update bundles and update info that MergePatchProcessor stores in the context
 * and calls its GD method, then calls a.fp with the download directory. A BundleException is
 * logged, marks the context failed and skips the a.fp call.
 */
package com.taobao.update.bundle.processor;

import com.taobao.atlas.update.a.a;
import com.taobao.atlas.update.a.b;
import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;

import org.osgi.framework.BundleException;

public class InstallPatchProcessor implements Step<BundleUpdateContext> {
    @Override
    public void execute(BundleUpdateContext context) {
        b installer = new b(context.updateBundles, context.updateInfo);
        try {
            installer.GD();
        } catch (BundleException e) {
            Logger.log("install patch exception", e);
            context.success = false;
            return;
        }
        new a();
        a.fp(context.downloadDir);
    }
}
