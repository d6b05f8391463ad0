package com.taobao.update.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DynamicTestServiceTest {

    @Test
    public void onlineVersionsAreUpdatedOnePerRunElseTheBuildIdUpdateRuns() throws Exception {
        File server = TestSupport.startServer();
        DynamicTestReceiverTest.serveDynamicTest(server);
        File tpatch = new File(server, "patch-1.0.1@1.0.0.tpatch");
        String answer = TestSupport.dynamicAnswer(tpatch, TestSupport.md5(tpatch), "com.edu.a");
        TestSupport.write(server, "dynamic/1.0.1.json", answer);
        TestSupport.write(server, "dynamic/1.0.2.json", answer);
        Context app = RuntimeVariables.androidApplication;
        app.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).edit()
                .putStringSet("versions", new HashSet<>(Arrays.asList("1.0.1", "1.0.2"))).commit();

        Robolectric.buildService(DynamicTestService.class).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        Set<String> left = app.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).getStringSet("versions", null);
        assertEquals(1, left.size());
        assertTrue(new File(app.getExternalFilesDir(null), "dynamic/restart").exists());
        assertTrue(a.getInstance().getBundle("com.edu.a") != null);

        app.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.write(server, "dynamic/versions.json", "{\"hasUpdate\":\"false\"}");
        ShadowProcess.clearKilledProcesses();
        Robolectric.buildService(com.tmall.update.test.DynamicTestService.class).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        String results = DynamicTestReceiverTest.results();
        assertTrue(results, results.contains("{\"name\":\"STEP1\",\"desc\":\"获取更新数据\",\"success\":true,\"msg\":\"接口请求成功\"}"));
    }
}
