/*
 * Receives pushed dexpatch updates, decides whether to apply them, downloads the patch file and
 * installs its hot and cold parts, reporting each stage through DexPatchStats. init must run
 * before DexPatchStats is first used, because that class reads this singleton's context when it
 * loads. onUpdate parses the first pushed patch into a PatchInfo and hands it to doPatch. doPatch
 * gates it through shouldDoPatch, may ask for confirmation, blocks in downloadPatch until the
 * download listener releases a latch, then installs hot items before cold ones. Outcomes go to the
 * registered PatchProcessListener.
 */
package com.taobao.update.dexpatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.versionInfo.BaselineInfoManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.download.DownloadManager;
import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.download.request.DownloadRequest;
import com.taobao.atlas.update.a_2;
import com.taobao.atlas.update.model.UpdateInfo;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.framework.Logger;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.utils.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.osgi.framework.BundleEvent;

public class DexPatchManager extends BaseUpdateComponent implements UpdateListener {

    private DexPatchManager(){
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class Holder {
        private final static DexPatchManager INSTANCE = new DexPatchManager();
    }

    public static DexPatchManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context mContext;

    private boolean killOnExit = false;

    private PatchProcessListener patchListener;

    /**
     * Version name of the running app, captured in init; shouldDoPatch refuses any patch whose
     * version differs from it.
     */
    private String mainVersion;

    /**
     * Recomputed on each onUpdate: true in debug mode or when the update came from a scan. It
     * enables tips logging and both confirmation dialogs in doPatch.
     */
    private boolean debug = false;

    /**
     * This key and tryCountKey live in DexPatchStats.preferences and hold the md5 of the last
     * patch attempted and how often it was attempted; cleanSP erases them with the rest of that
     * file.
     */
    private final String md5Key = "dexpatch_md5";

    private final String tryCountKey = "dexpatch_try_count";

    public Context getContext(){
        return mContext;
    }

    public void init(Context context){
        // Must be assigned before DexPatchStats is first touched by cleanSP or restorePatches
        // below, since its static initializer opens its preferences from this context.
        this.mContext = context;
        mainVersion = AppInfo.getVersionName();
        DataSourceManager.getInstance().registerListener("dexpatch",this);
        // The stored main version sits in the default preferences, not in the dexpatch file, so
        // cleanSP does not erase it. As a result, stats marks, timings and retry counters are
        // wiped once per app version change.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cacheMainVersion = preferences.getString("dexpatch_mainversion", "");
        if (!mainVersion.equals(cacheMainVersion)) {
            preferences.edit().putString("dexpatch_mainversion", mainVersion).apply();
            DexPatchStats.cleanSP();
        }
        restorePatches();
    }


    private void restorePatches(){
        // Reports every already installed patch from both sources under the reboot stage. Because
        // stat dedups by key, each bundle and version is reported at most once per success value
        // until the next version change.
        reportPatchVersions(DexPatchStats.ARG_REBOOT,android.taobao.atlas.a.a.getInstance().getAllInstallPatch());
        reportPatchVersions(DexPatchStats.ARG_REBOOT,BaselineInfoManager.instance().getDexPatchBundles());
        registerListeners();
    }

    private void registerListeners(){
        // Hot patch activation is reported from this callback; recordActive reports activations as
        // cold. It runs for bundle events of type 10087 that carry a bundle, and once immediately
        // for KERNAL_BUNDLE_NAME.
        android.taobao.atlas.a.a.getInstance().setPatchListener(new android.taobao.atlas.a.a.a_2() {
            public void onPatchActivated(String bundleName, String baseVersion, long patchVersion) {
                DexPatchStats.stat(true,true,DexPatchStats.ARG_ACTIVE,bundleName,0,patchVersion);
                Logger.tips(debug,"dexpatch","hot patch active :"+patchVersion+" | "+bundleName);

            }
        });
        android.taobao.atlas.framework.a.getInstance().addBundleListener(new org.osgi.framework.BundleListener() {
            public void bundleChanged(BundleEvent bundleEvent) {
                if (bundleEvent != null && bundleEvent.getType()== 10087 && bundleEvent.getBundle() != null) {
                    recordActive(bundleEvent.getBundle().getLocation());
                }
            }
        });
        recordActive(android.taobao.atlas.startup.patch.a.KERNAL_BUNDLE_NAME);
    }




    /**
     * Synchronously downloads the patch file into updateInfo.workDir. The outcome is left in
     * patchInfo.downloadSuccess, dexPathFilePath and errorInfo rather than returned.
     */
    private void downloadPatch(PatchInfo patchInfo){
        CountDownLatch downloadLatch = new CountDownLatch(1);
        PatchDownloadListener downloadListener = new PatchDownloadListener(patchInfo,downloadLatch);
        DownloadRequest request = new DownloadRequest();
        DownloadItem item = new DownloadItem(patchInfo.getUrl());
        item.md5 = patchInfo.md5;
        item.size = patchInfo.size;
        DownloadOptions options = new DownloadOptions();
        options.fileStorePath = patchInfo.updateInfo.workDir.getAbsolutePath();
        options.bizId = "dexpatch";
        options.priority = 20;
        request.options = options ;
        request.downloadList = new ArrayList<>();
        request.downloadList.add(item);
        DownloadManager.getInstance().download(request, downloadListener);
        try {
            // Waits until onFinish or onDownloadError counts down. onDownloadFinish only records
            // the file path that the md5 check below hashes.
            downloadLatch.await();
            // A finished download still counts as failed when the file's md5 differs from the md5
            // in the patch description.
            if (patchInfo.downloadSuccess && !Md5Utils.isMd5Same(patchInfo.md5, patchInfo.dexPathFilePath)) {
                patchInfo.downloadSuccess = false;
                patchInfo.errorInfo = "download fail: md5 mismatch";
            }
        } catch (Throwable e) {
            e.printStackTrace();
            patchInfo.downloadSuccess = false;
            patchInfo.errorInfo = e.getMessage();
        }
    }

    /**
     * Bridges download callbacks to one PatchInfo and one latch. Whichever of onFinish or
     * onDownloadError runs releases the waiting thread; a further countDown at zero has no effect.
     */
    class PatchDownloadListener implements DownloadListener{
        PatchInfo patchInfo;
        CountDownLatch latch;
        private PatchDownloadListener(PatchInfo patchInfo,CountDownLatch latch){
            this.patchInfo = patchInfo;
            this.latch = latch;
        }
        @Override
        public void onFinish(boolean success) {
            patchInfo.downloadSuccess = success;
            if (latch != null){
                latch.countDown();
            }
        }

        @Override
        public void onDownloadError(String url, int errorCode, String errorInfo) {
            patchInfo.downloadSuccess = false;
            patchInfo.errorInfo = errorInfo;
            patchInfo.errorCode = errorCode;
            if (latch != null){
                latch.countDown();
            }

        }

        @Override
        public void onDownloadFinish(String url, String filePath) {
            patchInfo.dexPathFilePath = filePath;
        }

        @Override
        public void onDownloadProgress(int progress) {

        }

        public void onDownloadStateChange(String url, boolean downloading) {

        }

        public void onNetworkLimit(int type, DownloadOptions downloadOptions, DownloadListener.NetworkLimitInfo networkLimitInfo) {

        }
    }



    /**
     * Returns false only when the install call throws. Per-bundle merge and install results arrive
     * through the callback, whose own success parameter shadows the local flag. Those results
     * become stats and error reports without changing the returned value.
     */
    private boolean installColdPatch(final PatchInfo patchInfo,File patchFile){
        boolean success = true;
        try{
            com.taobao.atlas.update.b.a(patchInfo.updateInfo, patchFile, new a_2.a() {
                @Override
                public void merge(boolean success, String target, long patchVersion,String error) {
                    Logger.tips(debug,"dexpatch","merge patchVersion "+patchVersion+" "+success+" : ");
                    DexPatchStats.stat(false,success,DexPatchStats.ARG_MERGE,target,0,patchVersion);
                    if (!success){
                        DexPatchStats.reportError("patch_cold_item_merge_error",target,patchVersion,error);
                    }
                }

                @Override
                public void install(boolean success, String target, long patchVersion,String error) {
                    Logger.tips(debug,"dexpatch","install patchVersion "+patchVersion+" "+success+" : ");
                    DexPatchStats.stat(false,success,DexPatchStats.ARG_INSTALL,target,0,patchVersion);
                    if (!success){
                        DexPatchStats.reportError("patch_cold_item_install_error",target,patchVersion,error);
                    }
                    // Without bundle items there is nothing to check for reset, so only the
                    // install stat above is recorded.
                    if (patchInfo == null || patchInfo.updateInfo == null || patchInfo.updateInfo.updateBundles == null){
                        return;
                    }
                    // Emits a single reset_end stat per install callback when any item is a reset,
                    // matching the reset_begin stats from doPatch; the break stops at the first
                    // reset item.
                    for (UpdateInfo.Item item:patchInfo.updateInfo.updateBundles){
                        if (item.reset){
                            DexPatchStats.stat(false,success,DexPatchStats.ARG_RESET_END,target,0,patchVersion);
                            break;
                        }
                    }
                }

            });
        }catch (Exception e){
			success = false;
			e.printStackTrace();
            String errorMsg = "install coldPatch failed,check patch! reason :" + e.getMessage();
            patchInfo.errorInfo = errorMsg;
			Logger.tips(debug,"dexpatch",errorMsg);

            Map<String,String> tlogArgs = new HashMap<>(1);
            tlogArgs.put("patchFileUrl",patchInfo.getUrl());
            android.taobao.atlas.util.a.a.b.getInstance().report("dexpatch_cold_error", tlogArgs, e);
        }
        return success;
    }

    /**
     * Installs the given hot items against updateInfo.baseVersion; merge callbacks are ignored and
     * only install results are recorded as hot stats. The return value reflects only whether the
     * call threw, and unlike the cold path errorInfo is left unchanged.
     */
    private boolean installHotPatch(final PatchInfo patchInfo,List<UpdateInfo.Item> hotPatches,File patchFile){
        boolean success = true;
        try{
            com.taobao.atlas.update.b.a(patchInfo.updateInfo.baseVersion, hotPatches, patchFile, new a_2.a() {
                @Override
                public void merge(boolean success, String target, long patchVersion,String error) {
                }

                @Override
                public void install(boolean success, String target, long patchVersion,String error) {
                    DexPatchStats.stat(true,success,DexPatchStats.ARG_INSTALL,target,0,patchVersion);
                    if (!success) {
                        DexPatchStats.reportError("patch_hot_item_install_error", target, patchVersion,error);
                    }
                }

            });
        }catch (Exception e){
			success = false;
			e.printStackTrace();
            Logger.tips(debug,"dexpatch","install hotPatch failed,check patch ! reason :"+e.getMessage());
            Map<String,String> tlogArgs = new HashMap<>(1);
            tlogArgs.put("patchFileUrl",patchInfo.getUrl());
            android.taobao.atlas.util.a.a.b.getInstance().report("dexpatch_hot_error", tlogArgs, e);
        }
        return success;
    }

    /**
     * Patches built for another app version are always refused, and in debug mode only scanned
     * patches pass. Scanned patches skip the retry counter entirely, while all others share it.
     */
    private boolean shouldDoPatch(PatchInfo patch, String from) {
        if (!patch.version.equals(mainVersion)) {
            return false;
        }

        if (g.isDeubgMode() && !UpdateSource.SCAN.equals(from)) {
            return false;
        }

        if (!UpdateSource.SCAN.equals(from)) {
            SharedPreferences preferences = DexPatchStats.preferences;
            if (preferences == null) {
                return false;
            }
            String lastMd5 = preferences.getString(md5Key, "");
            int tryCount = preferences.getInt(tryCountKey, 0);
            int maxTryCount;
            try {
                // A missing or unparsable config value falls back to 5 attempts.
                maxTryCount = Integer.valueOf(DataSourceManager.sUpdateAdapter.getConfig(UpdateSource.DEXPATCH_TRY_COUNT, "5"));
            } catch (Exception e) {
                e.printStackTrace();
                maxTryCount = 5;
            }
            // the same patch is only retried a limited number of times
            if (lastMd5.equals(patch.md5)) {
                if (tryCount >= maxTryCount) {
                    return false;
                }
                tryCount = tryCount + 1;
            } else {
                tryCount = 1;
            }
            // The counter is written before download or install start, so an attempt counts even
            // if it later fails or the process dies.
            preferences.edit().putString(md5Key, patch.md5).putInt(tryCountKey, tryCount).apply();
        }
       return true;
    }

    /**
     * Runs the whole pipeline on the calling thread and can block it on the download latch and on
     * up to two confirmation dialogs.
     */
    private void doPatch(PatchInfo patchInfo, String from) {
        // c.c with argument 2 gives the list handled as hot patches, with argument 1 the list
        // handled as cold. try_patch is recorded for both before any gating.
        List<UpdateInfo.Item> hotPatches = com.taobao.atlas.update.c.c(patchInfo.updateInfo.updateBundles, 2);
        List<UpdateInfo.Item> coldPatches = com.taobao.atlas.update.c.c(patchInfo.updateInfo.updateBundles, 1);
        DexPatchStats.easyStat(DexPatchStats.ARG_TRY_PATCH,true, hotPatches, coldPatches);
        if (!shouldDoPatch(patchInfo, from)) {
            Logger.tips(debug,"dexpatch","! needDoPatch");
            return;
        }

        //系统属性
        System.setProperty("startDexPatch", AppInfo.getVersionName());

        // The lists are narrowed by b.P and b.O. If both come back empty, nothing is downloaded
        // and no listener is notified.
        coldPatches = com.taobao.atlas.update.b.P(coldPatches);
        hotPatches = com.taobao.atlas.update.b.O(hotPatches);
        if (coldPatches.isEmpty() && hotPatches.isEmpty()) {
            Logger.tips(debug,"dexpatch","all patch install");
            return;
        }
        // arrive is recorded only for items that survived narrowing; through recordTime it also
        // starts the per-version timing string.
        DexPatchStats.easyStat(DexPatchStats.ARG_ARRIVE,true, hotPatches, coldPatches);
        for (UpdateInfo.Item item : coldPatches) {
            if (item.reset) {
                DexPatchStats.stat(false, true, DexPatchStats.ARG_RESET_BEGIN, item.name, 0, item.dexpatchVersion);
            }
        }

        // In debug, a declined confirmation reports cancel patch to the listener and stops before
        // any download.
        if (debug) {
            Logger.tips(debug,"dexpatch","confirm to dexPatch");
            String confirmTitle = "确定要对 "+ patchInfo.updateInfo.baseVersion + " dexpatch 吗？";
            boolean confirmed = DebugConfirm.waitConfirmForDebug(confirmTitle);
            if (!confirmed){
                if (patchListener != null) {
                    patchListener.patchFailed("cancel patch");
                }
                return;
            }
        }



        downloadPatch(patchInfo);
        DexPatchStats.easyStat(DexPatchStats.ARG_DOWNLOAD,patchInfo.downloadSuccess,hotPatches,coldPatches);
        // A success without a file path falls through to the else branch, which reports errorInfo
        // as it stands.
        if (patchInfo.downloadSuccess && !TextUtils.isEmpty(patchInfo.dexPathFilePath)) {
            File file = new File(patchInfo.dexPathFilePath);
            if (!file.exists() || file.isDirectory()) {
                if (patchListener != null) {
                    patchListener.patchFailed("magic error: patchFile doesn't exit !");
                }
                return;
            }
            // Hot items are always installed first. With no cold items, the listener gets
            // hasPatched with the hot result instead of patchSuccess or patchFailed.
            boolean hotSuccess = installHotPatch(patchInfo,hotPatches,file);
            if (coldPatches.isEmpty()) {
                if (patchListener != null) {
                    patchListener.hasPatched(hotSuccess);
                }
                return;
            }
            // Replacing updateBundles with the cold list makes installColdPatch and its reset_end
            // check see only cold items.
            patchInfo.updateInfo.updateBundles = coldPatches;
            boolean success = installColdPatch(patchInfo,file);
            if (patchListener != null) {
                if (success) {
                    patchListener.patchSuccess();
                } else {
                    patchListener.patchFailed(patchInfo.errorInfo);
                }
            }
            if (success){
                // Only urgent or debug patches prompt for an immediate restart, using the pushed
                // urgentInfo or a default text; confirming kills the process.
                if (patchInfo.urgent || debug){
                    patchInfo.urgentInfo = TextUtils.isEmpty(patchInfo.urgentInfo)?"DexPatch完成，是否立即重启生效？":patchInfo.urgentInfo;
                    Logger.tips(debug,"dexpatch","confirm to reboot");
                    boolean kill = DebugConfirm.waitConfirmForDebug(patchInfo.urgentInfo);
                    if (kill){
                        kill();
                    }
                }
            }
        } else {
            if (patchListener != null) {
                patchListener.patchFailed(patchInfo.errorInfo);
            }
        }
    }


    private void recordActive(String toBundle){
        try {
            // A result of -1 means the baseline has no dexpatch version for the bundle, so nothing
            // is reported; lookup failures are only logged.
            long version = BaselineInfoManager.instance().getDexPatchBundleVersion(toBundle);
            if (-1 != version){
                DexPatchStats.stat(false,true,DexPatchStats.ARG_ACTIVE,toBundle,0,version);
            }
        }catch (Exception e){
            Log.e("recordPatchActiveToUT",":"+e);
        }

    }

    /**
     * Null or empty maps and null versions are skipped. Entries are sent with hotPatch true, so
     * stat does not compute reboot_time, which it computes only for cold patches.
     */
    private void reportPatchVersions(String stage,Map<String,Long> patchVersions) {
        if (patchVersions == null || patchVersions.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Long> entry : patchVersions.entrySet()) {
            Long val = entry.getValue();
            if (val != null) {
                DexPatchStats.stat(true,true,stage,entry.getKey(),0,entry.getValue());
			    Logger.tips(debug,"dexpatch ",stage+":" + val + " | " + entry.getKey());
            }
        }
    }


    @Override
    public void onUpdate(boolean notify, JSONObject result, String from) {
        if (result == null || result.isEmpty()) {
            return;
        }

        // The non-short-circuit or makes debug true when either the debug mode flag is set or the
        // source equals SCAN ignoring case.
        debug = g.isDeubgMode() | UpdateSource.SCAN.equalsIgnoreCase(from);

        PatchInfo patchInfo;

        try {
            JSONArray patches = result.getJSONArray("patches");
            // Only the first element of patches is used; a missing array or element throws and is
            // handled below.
            patchInfo = PatchInfo.create(patches.getJSONObject(0));
        } catch (Throwable e) {
            e.printStackTrace();

            // The parse failure is reported with the raw payload and its source; the nested try
            // keeps a failing report from escaping onUpdate.
            try {
                Map<String,String> tlogArgs = new HashMap<>(2);
                tlogArgs.put("data", result.toString());
                tlogArgs.put("from",from);
                android.taobao.atlas.util.a.a.b.getInstance().report("dexpatch_info_error", tlogArgs, e);
            }catch (Throwable t){
                t.printStackTrace();
            }
            return;
        }

        // PatchInfo.create leaves updateInfo null when updateBundles is absent or empty, so such
        // patches also stop here.
        if (patchInfo == null || patchInfo.updateInfo == null || patchInfo.updateInfo.updateBundles == null || patchInfo.updateInfo.updateBundles.size()<= 0) {
            return;
        }
        // Patch files are downloaded into and installed from the dexpatch folder under the app's
        // private files directory.
        patchInfo.updateInfo.workDir = new File(mContext.getFilesDir(), "dexpatch");
        DexPatchManager.getInstance().doPatch(patchInfo, from);
    }

    @Override
    public void patchProcessListener(PatchProcessListener listener) {
        this.patchListener = listener;
    }

    @Override
    public void onExit() {
        if (killOnExit) {
            kill();
        }
    }

    @Override
    public void onBackground() {
        if (killOnExit) {
            kill();
        }
    }


    /**
     * Child processes are killed before this one, since nothing runs after killProcess on the
     * current pid.
     */
    private void kill() {
        Log.e("DexPatch", "kill process because of dexpatch success");
        android.taobao.atlas.runtime.c.getInstance().clearActivityStack();
        AppInfo.killChildProcesses(Logger.getContext());
        android.os.Process.killProcess(android.os.Process.myPid());
    }






}
