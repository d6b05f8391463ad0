/*
 * Stand-in for the app container's update installer: installs the merged bundle files into the
 * bundle framework, then marks this process as updated.
 */
package com.taobao.atlas.update.a;

import android.taobao.atlas.framework.g;
import android.util.Pair;

import com.taobao.atlas.update.model.UpdateInfo;

import org.osgi.framework.BundleException;

import java.io.File;
import java.util.Map;

public class b {
    private final Map<String, Pair<String, String>> updateBundles;

    private final UpdateInfo info;

    /** updateBundles: name -> (path of the merged bundle file, unitTag). */
    public b(Map<String, Pair<String, String>> updateBundles, UpdateInfo info) {
        this.updateBundles = updateBundles;
        this.info = info;
    }

    /** Checks every file first, so a missing one installs nothing; throws BundleException then. */
    public void GD() throws BundleException {
        if (updateBundles == null || updateBundles.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Pair<String, String>> entry : updateBundles.entrySet()) {
            Pair<String, String> pair = entry.getValue();
            if (pair == null || pair.first == null || !new File(pair.first).isFile()) {
                throw new BundleException("bundle file missing for " + entry.getKey());
            }
        }
        for (Map.Entry<String, Pair<String, String>> entry : updateBundles.entrySet()) {
            android.taobao.atlas.framework.a.getInstance().installBundle(entry.getKey(),
                    new File(entry.getValue().first));
        }
        g.markUpdated();
    }
}
