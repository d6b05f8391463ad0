/*
 * Runs the same five-step chain as the single-bundle controller, but for a list of bundle names
 * given by the caller. ForEachBundleStep takes the list in place of dependency resolution, and
 * each later step works on the shared params. Failures stop the chain with a message, and the
 * running DownloadStep is kept in a field so cancel can stop it.
 */
package com.taobao.update.lightapk;

import android.text.TextUtils;

import com.taobao.update.bundle.processor.NetworkCheckProcessor;
import com.taobao.update.framework.Logger;
import com.taobao.update.lightapk.steps.CheckExistingStep;
import com.taobao.update.lightapk.steps.DownloadStep;
import com.taobao.update.lightapk.steps.ForEachBundleStep;
import com.taobao.update.lightapk.steps.InstallStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责控制bundle下载安装流程的控制器
 *  
 */

public class BundleListInstallFlowController {

    /**
     * 下载bundle的processor,记录当前执行的processor,以便在调用cancel方法时取消掉下载
     */
    private DownloadStep downloadProcessor;

    /**
     * 调用cancel时会调用到这里
     */
    public void cancel() {
        if (downloadProcessor != null) {
            downloadProcessor.cancel();
        }
    }

    /**
     * 真正执行下载安装流程
     */
    public BundleInstallParams execute(List<String> bundles, BundleInstallFlowController.ProgressListener listener) {
        // A null list throws here; an empty one returns fresh params at once, without running any
        // step or setting the context.
        if (bundles.size() == 0) {
            return new BundleInstallParams();
        }

        BundleInstallParams params = new BundleInstallParams();
        params.context = Logger.getContext();
        // The caller's list is not stored here; it goes only to ForEachBundleStep, and this list
        // starts empty.
        params.bundles = new ArrayList<>();

        //开始流程
        Logger.log("BundleInstallFlowController start to execute  ");

        //第一步：EnvCheckProcessor
        new NetworkCheckProcessor().execute(params);
        if (!params.success) {
            // Code -22 means the network check failed; any other code is shown as lack of storage
            // space.
            params.errorMsg = params.errorCode == -22 ? "网络连接不通畅" : "系统空间不足";
            Logger.log("BundleInstallFlowController fail to pass EnvCheckProcessor  " + params);
            return params;
        }

        //第二步：BundleFindProcessor
        new ForEachBundleStep(bundles).execute(params);
        if (!params.success) {
            params.errorMsg = "模块信息查找失败";
            Logger.log("BundleInstallFlowController fail to pass BundleFindProcessor  " + params);
            return params;
        }

        //第三步：BundleInfoAddProcessor
        new CheckExistingStep().execute(params);
        if (!params.success) {
            // Any code the step set is overwritten with -63.
            params.errorCode = -63;
            params.errorMsg = "模块信息查找失败";
            Logger.log("BundleInstallFlowController fail to pass BundleInfoAddProcessor  " + params);
            return params;
        }

        //第四步：BundleDownloadProcessor
        downloadProcessor = new DownloadStep();
        downloadProcessor.setProgressListener(listener);
        downloadProcessor.execute(params);
        if (!params.success) {
            // Keeps a download step's own message and falls back to the generic text only when it
            // is empty.
            if (TextUtils.isEmpty(params.errorMsg)) {
                params.errorMsg = "模块下载失败";
            }
            Logger.log("BundleInstallFlowController fail to pass BundleDownloadProcessor  " + params);
            return params;
        }

        //最后一步：BundleInstallProcessor
        new InstallStep().execute(params);
        if (!params.success) {
            params.errorMsg = "模块安装失败";
            Logger.log("BundleInstallFlowController fail to pass BundleInstallProcessor  " + params);
            return params;
        }

        // The log text names BundleInstallFlowController, so lines from both controllers look the
        // same.
        Logger.log("BundleInstallFlowController finish with result  " + params);
        return params;
    }
}
