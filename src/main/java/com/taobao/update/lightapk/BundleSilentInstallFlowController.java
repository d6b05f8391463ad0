/*
 * Runs the background install on params supplied by the caller: network check, PriorityBundleStep
 * to choose bundles, existing-bundle check, SortStep, then DownloadBundleStep, which downloads and
 * installs. Unlike the interactive controllers, it sets no error messages; it only logs and
 * returns the params at the first failed check.
 */
package com.taobao.update.lightapk;

import com.taobao.update.bundle.processor.NetworkCheckProcessor;
import com.taobao.update.framework.Logger;
import com.taobao.update.lightapk.steps.CheckExistingStep;
import com.taobao.update.lightapk.steps.SortStep;
import com.taobao.update.lightapk.steps2.DownloadBundleStep;
import com.taobao.update.lightapk.steps2.PriorityBundleStep;

/**
 * 静默下载安装bundle的流程
 *  
 */

public class BundleSilentInstallFlowController {

    /**
     * 真正执行下载安装流程
     */
    public BundleInstallParams execute(BundleInstallParams params) {
        // The caller's params get the context overwritten.
        params.context = Logger.getContext();
        //开始流程
        Logger.log("BundleSilentInstallFlowController start to execute  ");

        //第一步：EnvCheckProcessor
        new NetworkCheckProcessor().execute(params);
        if (!params.success) {
            Logger.log("BundleSilentInstallFlowController fail to pass EnvCheckProcessor  " + params);
            return params;
        }

        //第二步：BundleFindProcessor
        new PriorityBundleStep().execute(params);

        // A null or empty bundle list stops the flow even when the step reported success.
        if (!params.success || params.bundles == null || params.bundles.size() == 0) {
            Logger.log("BundleSilentInstallFlowController fail to pass BundleFindProcessor  " + params);
            return params;
        }

        //第三步：BundleInfoAddProcessor
        new CheckExistingStep().execute(params);
        if (!params.success) {
            Logger.log("BundleSilentInstallFlowController fail to pass BundleInfoAddProcessor  " + params);
            return params;
        }

        // The sort result is not checked; the download runs either way.
        new SortStep().execute(params);

        Logger.log("BundleSilentInstallFlowController start to do BundleDownloadAndInstallProcessor  ");
        //最后一步：BundleDownloadAndInstallProcessor
        new DownloadBundleStep().execute(params);

        Logger.log("BundleSilentInstallFlowController finish BundleDownloadAndInstallProcessor with result  " + params);
        return params;
    }

}
