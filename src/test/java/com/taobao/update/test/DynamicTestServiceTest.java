package com.taobao.update.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.os.Process;
import android.taobao.atlas.framework.a;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DynamicTestServiceTest {

    /** Runs the service until it restarts the app; gives the online versions left for later runs. */
    private static Set<String> run(Class<? extends IntentService> service) throws Exception {
        // Clears earlier kills first so the wait sees only this run's kill.
        ShadowProcess.clearKilledProcesses();
        Robolectric.buildService(service).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        // An empty set is the default when nothing is stored.
        return RuntimeVariables.androidApplication.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE)
                .getStringSet("versions", new HashSet<String>());
    }

    @Test
    public void onlineVersionsAreUpdatedOnePerRunElseTheBuildIdUpdateRuns() throws Exception {
        File server = TestSupport.startServer();
        DynamicTestReceiverTest.serveDynamicTest(server);
        // Reuses the tpatch serveDynamicTest wrote, so both version answers point to the same
        // signed patch.
        File tpatch = new File(server, "patch-1.0.1@1.0.0.tpatch");
        String answer = TestSupport.dynamicAnswer(tpatch, TestSupport.md5(tpatch), "com.edu.a");
        TestSupport.write(server, "dynamic/1.0.1.json", answer);
        TestSupport.write(server, "dynamic/1.0.2.json", answer);
        TestSupport.write(server, "dynamic/versions.json", "{\"hasUpdate\":\"true\",\"versions\":[{\"type\":\"d\",\"version\":\"1.0.2\"},"
                + "{\"type\":\"d\",\"version\":\"1.0.1\"},{\"type\":\"d\",\"version\":\"1.0.1.1\"}]}");

        // the lowest online version is updated first and the rest kept for the next runs
        assertEquals("[1.0.2]", run(DynamicTestService.class).toString());
        assertTrue(new File(RuntimeVariables.androidApplication.getExternalFilesDir(null), "dynamic/restart").exists());
        assertTrue(a.getInstance().getBundle("com.edu.a") != null);
        // The second run takes 1.0.2 and empties the set.
        assertEquals("[]", run(DynamicTestService.class).toString());
        // The other package's service reads the full list again and also leaves only 1.0.2 after
        // its first run.
        assertEquals("[1.0.2]", run(com.tmall.update.test.DynamicTestService.class).toString());
        assertEquals("[]", run(com.tmall.update.test.DynamicTestService.class).toString());

        // With hasUpdate false, the service falls back to the build-id update, whose STEP1 success
        // is then found in the results file.
        TestSupport.write(server, "dynamic/versions.json", "{\"hasUpdate\":\"false\"}");
        run(com.tmall.update.test.DynamicTestService.class);
        String results = DynamicTestReceiverTest.results();
        assertTrue(results, results.contains("{\"name\":\"STEP1\",\"success\":true,\"msg\":\"接口请求成功\"}"));
    }
}
