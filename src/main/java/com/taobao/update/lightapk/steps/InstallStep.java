/*
 * Installs what the download step fetched. When a bundle name is set, internal bundles in
 * params.bundles are first passed to a. Each download item's saved file is then installed in
 * order, stopping at the first result other than 40, which becomes params.errorCode.
 */
package com.taobao.update.lightapk.steps;

import android.content.Context;
import android.taobao.atlas.bundleInfo.b;
import android.taobao.atlas.framework.a;
import android.text.TextUtils;

import com.taobao.download.request.DownloadItem;
import com.taobao.update.framework.Step;
import com.taobao.update.lightapk.BundleInstallParams;
import com.taobao.update.lightapk.install.BundleInstaller;

import java.util.List;

/**
 * 安装已下载bundle的步骤类。
 *
 */
public class InstallStep implements Step<BundleInstallParams> {

    /**
     * 安装多个依赖包
     */
    private int installBundles(BundleInstallParams params, List<DownloadItem> downloadDependItems, Context mContext) {
        if(!TextUtils.isEmpty(params.bundleName) && params.bundles != null && params.bundles.size() > 0 ){
            for(String bundle:params.bundles){
                if(b.instance().isInternalBundle(bundle)){
                    a.getInstance().installBundleWithDependency(bundle);
                }
            }
        }
        // With no download items the result stays 40 and the step succeeds.
        int resultCode = 40;
        for (DownloadItem item : downloadDependItems) {
            // Reads the saved path from the pair that DownloadStep's listener stored under this
            // item's URL.
            resultCode = BundleInstaller.installBundle(params.updateBundles.get(item.url).first,mContext);
            if (40 != resultCode) {
                break;
            }
        }
        return resultCode;
    }

    @Override
    public void execute(BundleInstallParams params) {
        int errorCode = installBundles(params, params.downloadItems,params.context);
        if (40 != errorCode) {
            params.success = false;
            params.errorCode = errorCode;
        }
    }
}
