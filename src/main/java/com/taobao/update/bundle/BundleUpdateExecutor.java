/*
 * Carries one bundle update from the server's data to an installed patch. A rollback only deletes
 * the downloaded bundle updates. Otherwise the steps run in a fixed order on a shared
 * BundleUpdateContext, and each reports its result to BundleUpdateManager right after it runs. A
 * failing step stops the rest. After a success, the app version is saved as the update time line
 * and the urgent confirm step runs. The finish notice is sent in every case.
 */
package com.taobao.update.bundle;

import android.taobao.atlas.framework.g;

import com.alibaba.fastjson.JSON;
import com.taobao.update.bundle.history.UpdateTimeLine;
import com.taobao.update.bundle.processor.DiskCheckProcessor;
import com.taobao.update.bundle.processor.DownloadVerifyProcessor;
import com.taobao.update.bundle.processor.InstallConfirmProcessor;
import com.taobao.update.bundle.processor.InstallPatchProcessor;
import com.taobao.update.bundle.processor.MergePatchProcessor;
import com.taobao.update.bundle.processor.UrgentConfirmProcessor;
import com.taobao.update.datasource.BuildUtils;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.datasource.local.LocalDataStore;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.utils.AppInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a bundle update through its steps, stopping at the first that fails, and reports each
 * step and the end to BundleUpdateManager's state listeners.
 */
public class BundleUpdateExecutor {

    public BundleUpdateContext execute(BundleUpdateData updateData, boolean forceUpdate, String source) {
        BundleUpdateContext context = new BundleUpdateContext();
        context.context = Logger.getContext();
        context.bundleUpdateData = updateData;
        // scanned updates and debug builds show what happens and, unless forced, ask first
        context.dev = UpdateSource.SCAN.equals(source) || BuildUtils.isDebug(context.context);

        if (updateData.rollback) {
            // the downloaded updates go; the app starts on its base bundles after the next exit
            g.deleteDirectory(new File(context.context.getFilesDir(), "bundleupdate"));
        } else {
            // The insertion order of this map is the order the steps run.
            Map<BundleUpdateStep, Step<BundleUpdateContext>> steps = new LinkedHashMap<>();
            // The confirm step is added only for scanned or debug runs that are not forced, so a
            // normal server update installs without asking.
            if (context.dev && !forceUpdate) {
                steps.put(BundleUpdateStep.STEP2, new InstallConfirmProcessor());
            }
            steps.put(BundleUpdateStep.STEP3, new DiskCheckProcessor());
            steps.put(BundleUpdateStep.STEP4, new DownloadVerifyProcessor());
            steps.put(BundleUpdateStep.STEP5, new MergePatchProcessor());
            steps.put(BundleUpdateStep.STEP6, new InstallPatchProcessor());
            for (Map.Entry<BundleUpdateStep, Step<BundleUpdateContext>> step : steps.entrySet()) {
                step.getValue().execute(context);
                // A step that leaves no message is reported with an empty one.
                BundleUpdateManager.notifyUpdateState(step.getKey(), context.success,
                        context.errorMsg == null ? "" : context.errorMsg);
                // Each step records its outcome in the context, so checking right after it stops
                // before a later step runs on a failed state.
                if (!context.success) {
                    Logger.log("bundle update stopped at " + step.getKey() + ": " + context.errorCode + " " + context.errorMsg);
                    break;
                }
            }
        }

        if (context.success) {
            // Records globally that a bundle update succeeded in this run.
            Logger.sBundleUpdateSuccess = true;
            UpdateTimeLine timeLine = new UpdateTimeLine();
            // Saves the version the update was installed on, so it can be checked at the next
            // start.
            timeLine.lastversion = AppInfo.getVersionName();
            LocalDataStore.getInstance(context.context).updateSP("bundleupdatetimeline", JSON.toJSONString(timeLine));
            // After a rollback there is no new update to confirm, so the urgent step is skipped.
            if (!updateData.rollback) {
                new UrgentConfirmProcessor().execute(context);
            }
        }
        // Sent after any success handling, for rollbacks and normal updates alike.
        BundleUpdateManager.notifyFinish(context.success);
        return context;
    }
}
