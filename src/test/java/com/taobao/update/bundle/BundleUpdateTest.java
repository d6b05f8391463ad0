/*
 * Covers the successful bundle update and what follows it. Recorder acts as both state listener
 * and patch listener and logs every callback as a string in call order; BundleUpdateFailureTest
 * reuses it. The first test runs a signed tpatch for two bundles through DataSourceManager. It
 * checks the step sequence, the updated flags and the emptied cache, then the reboot record
 * committed once the app reports a newer version name. The second test checks that a success
 * followed by going to background schedules an exit alarm, and that its receiver kills the process
 * only while the app is in background.
 */
package com.taobao.update.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.taobao.atlas.framework.a;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.alibaba.analytics.monitor.Records;
import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.datasource.local.LocalDataStore;
import com.taobao.update.framework.Logger;
import com.taobao.update.result.BundleUpdateStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {

    /**
     * Package-private so BundleUpdateFailureTest can share it; heard keeps callbacks in arrival
     * order.
     */
    static class Recorder implements BundleUpdateManager.UpdateStateListener, UpdateListener.PatchProcessListener {
        final List<String> heard = new ArrayList<>();

        public void onStateUpdated(BundleUpdateStep step, boolean success, String msg) {
            // msg is appended with no separator; the expected strings such as "STEP3 true" show it
            // arriving empty in these runs.
            heard.add(step + " " + success + msg);
        }

        public void onUpdateFinish(Boolean state) {
            heard.add("finish " + state);
        }

        public void patchStart() {
            heard.add("start");
        }

        public void patchSuccess() {
            heard.add("success");
        }

        public void patchFailed(String errorMsg) {
            heard.add("failed " + errorMsg);
        }

        /**
         * Ignored, so hasPatched never appears in heard.
         */
        public void hasPatched(boolean patched) {
        }
    }

    @Test
    public void aGoodUpdateIsCheckedMergedAndInstalledAndTheRebootIsCounted() throws Exception {
        File server = TestSupport.startServer();
        new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()).enableBundleUpdate());
        TestSupport.signApp("app.p12");
        File tpatch = TestSupport.signedZip(new File(server, "patch-1.0.1@1.0.0.tpatch"), "app.p12",
                "libcom_edu_a/classes.dex", "libcom_edu_b/classes.dex");
        TestSupport.write(server, "update.json", "{}");
        // An empty answer is checked before the recorder exists, so this check cannot add anything
        // to heard.
        DataSourceManager.getInstance().startUpdate(false, true);
        Recorder recorder = new Recorder();
        BundleUpdateManager.registUpdateLister(recorder);

        // The real md5 is used, and both bundles listed match the tpatch's two entry dirs, so
        // every check passes.
        DataSourceManager.getInstance().addUpdateInfo(TestSupport.dynamicAnswer(tpatch, TestSupport.md5(tpatch), "com.edu.a", "com.edu.b"),
                UpdateSource.MTOP_SOURCE, recorder);

        // start comes from the patch listener, STEP3 to STEP6 and finish from the state listener,
        // and success comes last.
        assertEquals("[start, STEP3 true, STEP4 true, STEP5 true, STEP6 true, finish true, success]", recorder.heard.toString());
        assertNotNull(a.getInstance().getBundle("com.edu.a"));
        assertNotNull(a.getInstance().getBundle("com.edu.b"));
        assertTrue(g.isUpdated() && Logger.sBundleUpdateSuccess);
        // After a success the update_cache entry is left empty.
        assertEquals("", LocalDataStore.getInstance(RuntimeVariables.androidApplication).getSP("update_cache"));

        // the next start runs the updated version: the reboot reaches the monitor
        shadowOf(RuntimeVariables.androidApplication.getPackageManager())
                .getInternalMutablePackageInfo(RuntimeVariables.androidApplication.getPackageName()).versionName = "1.0.1";
        // With the version name now 1.0.1, building the manager commits a reboot record going from
        // 1.0.0 to 1.0.1.
        new BundleUpdateManager(0, true);
        assertEquals("{module=update, point=ddefficiency, fromVersion=1.0.0, toVersion=1.0.1, stage=reboot, success=true,"
                + " error_code=, error_msg=, url=, disk_size=null, elapsed_time=0.0}", Records.COMMITS.get(0).toString());
    }

    @Test
    public void inTheBackgroundAfterASuccessTheExitAlarmEndsTheApp() {
        TestSupport.initRuntime();
        // Sets the success flag directly instead of running an update, which is all the exit path
        // needs.
        Logger.sBundleUpdateSuccess = true;
        BundleUpdateManager manager = new BundleUpdateManager(0, true);
        // Going to background after a success schedules an alarm; the next line takes the saved
        // intent out of its PendingIntent.
        manager.onBackground();
        AlarmManager alarms = (AlarmManager) RuntimeVariables.androidApplication.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BundleInstalledExitAppReceiver.ACTION, alarm.getAction());

        manager.onForeground();
        // Delivered while in foreground, the exit broadcast does not kill the process.
        new BundleInstalledExitAppReceiver().onReceive(RuntimeVariables.androidApplication, alarm);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        manager.onBackground();
        new BundleInstalledExitAppReceiver().onReceive(RuntimeVariables.androidApplication, alarm);
        // After returning to background, the same broadcast kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
