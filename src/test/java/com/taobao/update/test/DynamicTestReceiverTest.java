/*
 * Tests the two QA receivers that run a bundle update from a served URL. Each step result is
 * written to dynamic/dynamic_result_temp.txt under the external files dir, and the run ends by
 * killing the process. serveDynamicTest is shared with DynamicTestServiceTest. It routes traffic
 * to the local server, signs the app, builds a signed tpatch holding classes.dex for libcom_edu_a,
 * and serves the dynamic-bundle RPC answer plus an empty update.json.
 */
package com.taobao.update.test;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynamicTestReceiverTest {

    /** Serves the QA update-data URL for a good tpatch, and the update query. */
    static void serveDynamicTest(File server) throws Exception {
        TestSupport.proxyToServer();
        TestSupport.initRuntime();
        TestSupport.signApp("app.p12");
        // The tpatch is signed with the same app.p12 keystore the app was signed with.
        File tpatch = TestSupport.signedZip(new File(server, "patch-1.0.1@1.0.0.tpatch"), "app.p12", "libcom_edu_a/classes.dex");
        // The RPC answer wraps dynamicAnswer, built from the tpatch, its md5 and bundle com.edu.a,
        // in a data field.
        TestSupport.write(server, "rpc/dynamicBundle/get_bdl_data_via_id_v_2_mudp.json",
                "{\"data\":" + TestSupport.dynamicAnswer(tpatch, TestSupport.md5(tpatch), "com.edu.a") + "}");
        TestSupport.write(server, "update.json", "{}");
    }

    static String results() throws Exception {
        File file = new File(RuntimeVariables.androidApplication.getExternalFilesDir(null), "dynamic/dynamic_result_temp.txt");
        // Reads the whole file as UTF-8; this throws if no run has written it.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theReceiversRunTheBundleUpdateFromTheUrlSaveEachStepAndRestart() throws Exception {
        serveDynamicTest(TestSupport.startServer());
        new DynamicTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        // The kill marks the end of a run, so waitUntil polls for it.
        TestSupport.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The run leaves dynamic_test_key set to true in the dynamic_test preferences.
        assertTrue(RuntimeVariables.androidApplication.getSharedPreferences("dynamic_test", Context.MODE_PRIVATE)
                .getBoolean("dynamic_test_key", false));
        String results = results();
        // The file opens with STEP0 succeeding and must also hold a successful STEP6.
        assertTrue(results, results.startsWith("[{\"name\":\"STEP0\",\"success\":true,\"msg\":\"Mtop更新接口检查成功\"}"));
        assertTrue(results, results.contains("{\"name\":\"STEP6\",\"success\":true,\"msg\":\"\"}"));

        // Clears the kill and deletes the results file so the second receiver's kill and steps are
        // seen fresh.
        ShadowProcess.clearKilledProcesses();
        new File(RuntimeVariables.androidApplication.getExternalFilesDir(null), "dynamic/dynamic_result_temp.txt").delete();
        // The receiver of the same name in the other package must reach a successful STEP7.
        new com.tmall.update.test.DynamicTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        TestSupport.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(results().contains("{\"name\":\"STEP7\",\"success\":true,\"msg\":\"\"}"));
    }
}
