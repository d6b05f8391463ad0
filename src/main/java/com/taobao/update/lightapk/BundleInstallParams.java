/*
 * Mutable state handed through every step of the install flows: the target bundle names, download
 * items, a download-finish callback, and a map from which LightApkService gets a bundle's name by
 * its path.
 */
package com.taobao.update.lightapk;

import com.taobao.download.request.DownloadItem;
import com.taobao.update.bundle.BundleUpdateContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleInstallParams extends BundleUpdateContext {
    public String bundleName;
    public List<String> bundles;
    public Map<String, String> urlBundleMap = new HashMap<>();
    public LightApkService.DownloadFinishListener downloadBundleListener;
    public List<DownloadItem> downloadItems;
}
