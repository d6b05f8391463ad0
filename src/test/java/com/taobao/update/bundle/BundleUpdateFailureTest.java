/*
 * Tests how BundleUpdateExecutor and its checkers stop a bundle update, with each stop surfacing
 * as an errorCode on the returned BundleUpdateContext. The execute helper signs a tpatch on the
 * server and wraps it in a dynamic answer. It then parses the first bundle entry back and feeds it
 * straight to the executor, bypassing DataSourceManager. Other cases cover disk space, a bundle
 * missing from the patch, a failing install processor, the jsSwitch preference, rollback and the
 * content rule of TPatchBundleChecker. The SDK is built once per JVM, and before every test the
 * runtime is re-initialized and the app is signed with app.p12.
 */
package com.taobao.update.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.bundle.processor.InstallPatchProcessor;
import com.taobao.update.bundle.verify.TPatchBundleChecker;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.utils.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BundleUpdateFailureTest {
    private static boolean sdkBuilt;
    /**
     * Reuses the Recorder from BundleUpdateTest; it only hears state changes while it is
     * registered with BundleUpdateManager.
     */
    private final BundleUpdateTest.Recorder recorder = new BundleUpdateTest.Recorder();
    private File server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        if (!sdkBuilt) {
            new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()).enableBundleUpdate());
            sdkBuilt = true;
        }
        // Runs again after the first build so that every test starts from a fresh runtime; the
        // builder only ever received the first config.
        TestSupport.initRuntime();
        // Patches signed with app.p12 pass the signature comparison, while ones signed with
        // other.p12 do not.
        TestSupport.signApp("app.p12");
    }

    /**
     * A null md5 means the real digest of the signed file is used; any other value goes into the
     * answer as given. Only the first bundle entry runs, with false as the second argument and the
     * given source.
     */
    private BundleUpdateContext execute(String fileName, String keystore, String md5, String source) throws Exception {
        File tpatch = TestSupport.signedZip(new File(server, fileName), keystore, "libcom_edu_a/classes.dex");
        String answer = TestSupport.dynamicAnswer(tpatch, md5 != null ? md5 : TestSupport.md5(tpatch), "com.edu.a");
        BundleUpdateData data = AppInfo.toJavaObject(JSON.parseObject(answer).getJSONObject("dynamic")
                .getJSONArray("bundles").getJSONObject(0), BundleUpdateData.class);
        return new BundleUpdateExecutor().execute(data, false, source);
    }

    @Test
    public void eachCheckStopsTheUpdateWithItsCode() throws Exception {
        BundleUpdateManager.registUpdateLister(recorder);
        // An md5 of "0" stops the run with -4; the recorder hears STEP3 succeed, STEP4 fail, then
        // a failed finish.
        assertEquals(-4, execute("patch-1.0.1@1.0.0.tpatch", "app.p12", "0", UpdateSource.MTOP_SOURCE).errorCode);
        assertEquals("[STEP3 true, STEP4 false, finish false]", recorder.heard.toString());
        // Once the recorder is unregistered, the later runs add nothing to it, so its size stays
        // 3.
        BundleUpdateManager.unRegistUpdateLister(recorder);
        // The same signed content, with 0.9.0 after the "@" in the file name, stops with -45.
        assertEquals(-45, execute("patch-1.0.1@0.9.0.tpatch", "app.p12", null, UpdateSource.MTOP_SOURCE).errorCode);
        // Signed with other.p12 while the app carries app.p12, it stops with -47.
        assertEquals(-47, execute("patch-1.0.1@1.0.0.tpatch", "other.p12", null, UpdateSource.MTOP_SOURCE).errorCode);
        assertEquals(3, recorder.heard.size());
    }

    @Test
    public void aScannedUpdateAsksFirstAndStopsWhenNotConfirmed() throws Exception {
        // Nothing confirms the scanned update here, so the run fails before downloading and
        // downloadPath stays null.
        BundleUpdateContext result = execute("patch-1.0.1@1.0.0.tpatch", "app.p12", null, UpdateSource.SCAN);
        assertFalse(result.success);
        assertEquals(null, result.downloadPath);
    }

    @Test
    public void noDiskSpaceMergeAndInstallFailuresStopIt() throws Exception {
        // Marks each external files dir as mounted so the space check sees real volumes.
        for (File dir : ContextCompat.getExternalFilesDirs(RuntimeVariables.androidApplication, "bundleupdate")) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        BundleUpdateData huge = new BundleUpdateData();
        // 2^60 bytes exceeds any volume, so the space check fails with -21 before anything is
        // fetched.
        huge.size = 1L << 60;
        assertEquals(-21, new BundleUpdateExecutor().execute(huge, false, UpdateSource.MTOP_SOURCE).errorCode);
        // an unavailable volume is a null entry in the external dirs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // An unavailable volume gives the same -21 as a full one.
        assertEquals(-21, new BundleUpdateExecutor().execute(huge, false, UpdateSource.MTOP_SOURCE).errorCode);
        // Restores the mounted state for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        File tpatch = TestSupport.signedZip(new File(server, "patch-1.0.1@1.0.0.tpatch"), "app.p12", "libcom_edu_a/classes.dex");
        // The answer also names com.edu.missing, which the tpatch does not hold, and the run stops
        // with -41.
        BundleUpdateData data = AppInfo.toJavaObject(JSON.parseObject(TestSupport.dynamicAnswer(tpatch, TestSupport.md5(tpatch),
                "com.edu.a", "com.edu.missing")).getJSONObject("dynamic").getJSONArray("bundles").getJSONObject(0), BundleUpdateData.class);
        assertEquals(-41, new BundleUpdateExecutor().execute(data, false, UpdateSource.MTOP_SOURCE).errorCode);

        BundleUpdateContext context = new BundleUpdateContext();
        // Maps the bundle to a path that does not exist, so the install processor fails on its
        // own, without any download.
        context.updateBundles.put("com.edu.a", new Pair<>("/no/such/bundle.so", "t"));
        new InstallPatchProcessor().execute(context);
        assertFalse(context.success);
    }

    @Test
    public void theSwitchOffOrNoBundlesLeaveTheUpdateAlone() throws Exception {
        File tpatch = TestSupport.signedZip(new File(server, "patch-1.0.1@1.0.0.tpatch"), "app.p12", "libcom_edu_a/classes.dex");
        // With jsSwitch off the answer is dropped; the listener hears nothing, not even
        // patchStart, and the bad md5 "x" is never checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication).edit().putBoolean("jsSwitch", false).commit();
        DataSourceManager.getInstance().addUpdateInfo(TestSupport.dynamicAnswer(tpatch, "x", "com.edu.a"), UpdateSource.MTOP_SOURCE, recorder);
        // The switch is turned back on right away so the second addUpdateInfo below is processed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication).edit().putBoolean("jsSwitch", true).commit();
        assertTrue(recorder.heard.isEmpty());
        // without bundles the update is started but nothing runs
        DataSourceManager.getInstance().addUpdateInfo("{\"dynamic\":{\"bundles\":[]}}", UpdateSource.MTOP_SOURCE, recorder);
        // Only patchStart is heard, with no finish or success.
        assertEquals("[start]", recorder.heard.toString());
    }

    @Test
    public void aRollbackDropsTheDownloadedUpdates() {
        // A rollback deletes this downloads dir under internal storage and still reports success.
        File downloads = new File(RuntimeVariables.androidApplication.getFilesDir(), "bundleupdate");
        downloads.mkdirs();
        BundleUpdateData rollback = new BundleUpdateData();
        rollback.rollback = true;
        assertTrue(new BundleUpdateExecutor().execute(rollback, false, UpdateSource.MTOP_SOURCE).success);
        assertFalse(downloads.exists());
    }

    @Test
    public void theTpatchMustHoldExactlyTheUpdatedBundles() throws Exception {
        BundleUpdateContext context = new BundleUpdateContext();
        // The checker only needs the names in updateBundles, so the context carries nothing else.
        context.bundleUpdateData = JSON.parseObject("{\"updateBundles\":[{\"name\":\"com.edu.a\"},{\"name\":\"com.edu.b\"}]}",
                BundleUpdateData.class);
        File both = TestSupport.zip(new File(server, "both.tpatch"), "libcom_edu_a/x.dex", "libcom_edu_b/x.dex");
        // Entry dirs are "lib" plus the bundle name with dots turned to underscores; when both
        // dirs are present, the check passes.
        assertTrue(new TPatchBundleChecker(null).checkFile(both, context));
        File one = TestSupport.zip(new File(server, "one.tpatch"), "libcom_edu_a/x.dex");
        // With com_edu_b missing, the check fails and sets -46 on the context.
        assertFalse(new TPatchBundleChecker(null).checkFile(one, context));
        assertEquals(-46, context.errorCode);
    }
}
