/*
 * Verifies the downloaded patch file, then merges it into a work folder under the download
 * directory. The resulting bundles and update info are recorded in the context for the install
 * step. Merge settings come from the app's version name, the update data and the free space in the
 * download directory. Whatever the merge outcome, a child process of this app whose name ends in
 * :dexmerge is killed afterwards.
 */
package com.taobao.update.bundle.processor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.atlas.update.a.c;
import com.taobao.atlas.update.model.UpdateInfo;
import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.bundle.verify.BundleCertificateChecker;
import com.taobao.update.bundle.verify.TPatchVersionChecker;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.utils.AppInfo;

import java.io.File;
import java.util.List;

public class MergePatchProcessor implements Step<BundleUpdateContext> {
    /**
     * Looks among running processes for one with this app's uid whose name ends with :dexmerge,
     * kills the first match and stops; any exception, including one from a null process list, is
     * swallowed.
     */
    private void killDexMergeProcess(Context mContext) {
        try {
            final int myuid = mContext.getApplicationInfo().uid;
            ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
            for (int i = 0; i < processInfos.size(); i++) {
                ActivityManager.RunningAppProcessInfo appProcess = processInfos.get(i);
                if (appProcess.uid == myuid && appProcess.processName.endsWith(":dexmerge")) {
                    Process.killProcess(appProcess.pid);
                    return;
                }
            }
        } catch (Exception e) {
            // 结束合并进程失败时忽略
        }
    }

    /**
     * Passes a certificate checker built with null into the version checker and returns its
     * result; execute ignores that value and goes by context.success afterwards.
     */
    public boolean checkTPatchValid(String tPatchPath, BundleUpdateContext context){
        File file = new File(tPatchPath);
        BundleCertificateChecker bundleCertificateChecker = new BundleCertificateChecker(null);
        TPatchVersionChecker tPatchVersionChecker = new TPatchVersionChecker(bundleCertificateChecker);
        return tPatchVersionChecker.checkFile(file, context);
    }
    @Override
    public void execute(final BundleUpdateContext context) {
        //Verify tpatch version and certificate
        checkTPatchValid(context.downloadPath, context);
        if (!context.success){
            return;
        }
        // 合并补丁
        File folder = new File(context.downloadDir, "bundle_patch_" + AppInfo.getVersionName());
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.workDir = folder;
        updateInfo.baseVersion = AppInfo.getVersionName();
        updateInfo.updateVersion = context.bundleUpdateData.getUpdateVersion();
        updateInfo.updateBundles = context.bundleUpdateData.updateBundles;
        // lowDisk is set whenever the download went to external storage, or to internal storage
        // with under 50 MB usable: 40 MB free gives true, while 80 MB free leaves it false.
        if (context.downloadDir.startsWith(RuntimeVariables.androidApplication.getFilesDir().getAbsolutePath())) {
            if (new File(context.downloadDir).getUsableSpace() < 50 * 1024 * 1024L) {
                updateInfo.lowDisk = true;
            }
        } else {
            updateInfo.lowDisk = true;
        }
        c merger = null;
        try {
            merger = new c(updateInfo, new File(context.downloadPath), new MergeResultToast(context.dev));
            merger.merge();
            // bbE and updateInfo are stored only after merge returns normally; an exception skips
            // both assignments and sets error -41.
            context.updateBundles.putAll(merger.bbE);
            context.updateInfo = updateInfo;
        } catch (Exception e) {
            Logger.log("merge bundle exception", e);
            context.success = false;
            context.errorCode = -41;
            return;
        } finally {
            // Runs on success and failure alike, so a :dexmerge process is killed whether or not
            // the merge succeeded.
            killDexMergeProcess(context.context);
        }

    }

    /**
     * Receives per-bundle merge results and shows a toast for each one only when the context's dev
     * flag was set.
     */
    public static class MergeResultToast implements com.taobao.atlas.dexmerge.d {

        private boolean dev;

        public MergeResultToast(boolean dev) {
            this.dev = dev;
        }

        @Override
        public void onMergeResult(final boolean success, final String bundle) {
            if (dev) {
                Logger.toast("合并 bundle:" + bundle + (success ? "成功!" : "失败!"));
            }
        }
    }
}
