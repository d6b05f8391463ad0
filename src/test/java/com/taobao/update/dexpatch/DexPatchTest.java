/*
 * Tests dex patching through DataSourceManager. The test class is its own patch listener and logs
 * successes, failure messages and hasPatched results to heard. deliver zips a classes.dex for one
 * cold and one hot bundle onto the server. It then sends a dexpatch answer with a single patch
 * listing both at dexpatchVersion 7, with patchType 1 for cold and 2 for hot. stats reads the
 * monitor's commit records for one bundle to check which stages ran and in what order. The SDK is
 * built once per JVM from a builder with nothing enabled on it.
 */
package com.taobao.update.dexpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.taobao.atlas.versionInfo.BaselineInfoManager;

import com.alibaba.analytics.monitor.Records;
import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.adapter.UIConfirm;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.ui.ConfirmDialogCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DexPatchTest implements UpdateListener.PatchProcessListener {
    private static boolean sdkBuilt;
    private final List<String> heard = new ArrayList<>();
    private File server;

    /**
     * patchStart is not logged, so heard only shows outcomes.
     */
    public void patchStart() {
    }

    public void patchSuccess() {
        heard.add("success");
    }

    public void patchFailed(String errorMsg) {
        heard.add(errorMsg);
    }

    public void hasPatched(boolean patched) {
        heard.add("patched " + patched);
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        if (!sdkBuilt) {
            new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()));
            sdkBuilt = true;
        }
    }

    /** Sends a dex patch of a cold and a hot bundle (names cold, hot) for mainVersion, served from the server. */
    private void deliver(String mainVersion, String md5, boolean urgent, String cold, String hot) throws Exception {
        // Entry dirs are "lib" plus the name with dots as underscores, for example com.edu.cold
        // gives libcom_edu_cold/classes.dex.
        File patch = TestSupport.zip(new File(server, cold + ".zip"), "lib" + cold.replace('.', '_') + "/classes.dex",
                "lib" + hot.replace('.', '_') + "/classes.dex");
        // Shared field prefix; each bundle appends its own name and patchType to it.
        String bundle = "{\"isMainDex\":false,\"reset\":false,\"dexpatchVersion\":7,";
        // size is the zip's real length, and a null md5 means its real digest is used.
        DataSourceManager.getInstance().addUpdateInfo("{\"dexpatch\":{\"patches\":[{\"patchUrl\":\"" + TestSupport.url(patch.getName())
                + "\",\"size\":" + patch.length() + ",\"mainVersion\":\"" + mainVersion + "\",\"md5\":\""
                + (md5 != null ? md5 : TestSupport.md5(patch)) + "\",\"urgent\":" + urgent + ",\"updateBundles\":["
                + bundle + "\"name\":\"" + cold + "\",\"patchType\":1}," + bundle + "\"name\":\"" + hot + "\",\"patchType\":2}]}]}}",
                UpdateSource.MTOP_SOURCE, this);
    }

    private static List<String> stats(String bundle) {
        List<String> stages = new ArrayList<>();
        // Iterates under the list's own lock, matching any writer that locks the same list.
        synchronized (Records.COMMITS) {
            for (Map<String, String> commit : Records.COMMITS) {
                if (bundle.equals(commit.get("bundleName"))) {
                    // Gives entries such as "cold install true" from the patch_type, stage and
                    // success fields.
                    stages.add(commit.get("patch_type") + " " + commit.get("stage") + " " + commit.get("success"));
                }
            }
        }
        return stages;
    }

    @Test
    public void hotAndColdPatchesAreInstalledAndEachStageRecordedOnce() throws Exception {
        deliver("1.0.0", null, false, "com.edu.cold", "com.edu.hot");
        // The same patch delivered again adds no second success and no repeated stage records.
        deliver("1.0.0", null, false, "com.edu.cold", "com.edu.hot");
        assertEquals("[success]", heard.toString());
        // The cold bundle's dex patch version reads back as the 7 that was sent.
        assertEquals(7, BaselineInfoManager.instance().getDexPatchBundleVersion("com.edu.cold"));
        assertEquals(7L, (long) android.taobao.atlas.a.a.getInstance().getAllInstallPatch().get("com.edu.hot"));
        // Only the cold bundle has a merge stage; the hot list goes straight from download to
        // install.
        assertEquals("[cold try_patch true, cold arrive true, cold download true, cold merge true, cold install true,"
                + " cold active true]", stats("com.edu.cold").toString());
        assertEquals("[hot try_patch true, hot arrive true, hot download true, hot install true, hot active true]",
                stats("com.edu.hot").toString());
    }

    @Test
    public void anUrgentPatchAsksToRestart() throws Exception {
        // Records the prompt text and confirms at once, so a restart follows without user input.
        ServiceLocator.registerInstance("UIConfirm", new UIConfirm() {
            public void alertForConfirm(String message, ConfirmDialogCallback callback) {
                heard.add(message);
                callback.onConfirm();
            }
        });
        deliver("1.0.0", null, true, "com.edu.urgent", "com.edu.urgenthot");
        assertEquals("[success, DexPatch完成，是否立即重启生效？]", heard.toString());
        // Confirming the restart prompt after an urgent patch kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theVersionTryCountMd5AndBadDataRulesStopIt() throws Exception {
        // mainVersion 9.9.9 does not match the app, so only try_patch is recorded and the listener
        // hears nothing.
        deliver("9.9.9", null, false, "com.edu.other", "com.edu.otherhot");
        assertEquals("[cold try_patch true]", stats("com.edu.other").toString());
        assertTrue(heard.isEmpty());
        // With the try count set to 1, three deliveries with md5 "0" give a single "md5 mismatch";
        // the later ones stop without calling the listener.
        System.setProperty(UpdateSource.DEXPATCH_TRY_COUNT, "1");
        for (int i = 0; i < 3; i++) {
            deliver("1.0.0", "0", false, "com.edu.md5", "com.edu.md5hot");
        }
        assertEquals("[md5 mismatch]", heard.toString());
        // A patch carrying nothing but an md5 adds nothing to heard.
        DataSourceManager.getInstance().addUpdateInfo("{\"dexpatch\":{\"patches\":[{\"md5\":\"x\"}]}}", UpdateSource.MTOP_SOURCE, this);
        assertEquals(1, heard.size());
    }
}
