/*
 * Tests the AndFix and APK QA receivers against the local server, with network traffic proxied to
 * it. Both receiver classes, from this package and from the other package, are run in each test.
 * heard is a CopyOnWriteArrayList so callbacks from other threads can append while the test thread
 * polls its size through waitUntil.
 */
package com.taobao.update.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.TestSupport;
import com.taobao.update.adapter.DownloadListener;
import com.taobao.update.apk.cache.ApkCacheManager;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.framework.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QaReceiversTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private File server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.proxyToServer();
        TestSupport.initRuntime();
    }

    @Test
    public void andFixReceiversHandTheFetchedAnswerOnAsAScanForThisVersion() throws Exception {
        TestSupport.write(server, "rpc/apatch/get_data_via_id.json", "{\"data\":{\"probe\":{\"appVersion\":\"5.11.8.8\"}}}");
        // A listener under the key "probe" records the section it receives and the source name.
        DataSourceManager.getInstance().registerListener("probe", new UpdateListener() {
            public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
                heard.add(updateInfo + " " + source);
            }

            public void patchProcessListener(PatchProcessListener listener) {
            }
        });
        new AndFixTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        new com.tmall.update.test.AndFixTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        // Each receiver hands its answer on once, so two entries are awaited.
        TestSupport.waitUntil(() -> heard.size() == 2);
        assertEquals("{\"appVersion\":\"1.0.0\"} scan", heard.get(1));
    }

    @Test
    public void apkReceiversClearTheKeptVersionAndRunTheApkUpdate() throws Exception {
        // Registered under the key "notify"; only error messages are recorded.
        ServiceLocator.registerInstance("notify", new DownloadListener() {
            public void notifyDownloadProgress(int percentage) {
            }

            public void notifyDownloadError(String msg) {
                heard.add(msg);
            }

            public void notifyDownloadFinish(String msg) {
            }
        });
        // Two stale APKs go in the cache folder, the parent of getApkFile("5.11.6"): one for
        // 5.11.6 and one for 99.99.99. Both must be gone after the receivers run.
        File first = TestSupport.write(ApkCacheManager.instance.getApkFile("5.11.6").getParentFile(), "update_5.11.6.apk", "old");
        File second = TestSupport.write(first.getParentFile(), "update_99.99.99.apk", "old");
        new ApkTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        new com.tmall.update.test.ApkTestReceiver().onReceive(RuntimeVariables.androidApplication, new Intent());
        assertFalse(first.exists() || second.exists());
        // the fixed download URLs answer 404 here
        TestSupport.waitUntil(() -> heard.size() == 2);
        // Each receiver's download fails once with the same "下载失败" message.
        assertEquals("[下载失败, 下载失败]", heard.toString());
    }
}
