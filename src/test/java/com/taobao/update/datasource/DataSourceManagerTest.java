/*
 * Tests how DataSourceManager dispatches update answers. Each listener is registered under a
 * top-level key of the answer JSON. For a matching section, the manager first hands the listener
 * the patch listener (or null), then the section object together with its source. Answers come
 * either from update.json on the server via startUpdate or from strings passed to addUpdateInfo.
 * Both calls are logged to heard, so their order and content are compared as one string, and the
 * cache is cleared before each test.
 */
package com.taobao.update.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {
    private final List<String> heard = new ArrayList<>();
    private File server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.initRuntime();
        DataSourceManager.getInstance().clearCache();
    }

    private void listen(final String key) {
        DataSourceManager.getInstance().registerListener(key, new UpdateListener() {
            @Override
            public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
                heard.add(key + " " + updateInfo + " " + source);
            }

            @Override
            public void patchProcessListener(PatchProcessListener listener) {
                // Only records whether a patch listener was given, so the anonymous one in the
                // last test shows up as true.
                heard.add(key + " listener " + (listener != null));
            }
        });
    }

    @Test
    public void noAnswerOrNoServerHandsNothingOn() throws Exception {
        listen("a1");
        // No update.json has been written yet, so this check dispatches nothing.
        DataSourceManager.getInstance().startUpdate(false, true);
        // Without the update.server property there is no server to ask, so this check dispatches
        // nothing either.
        System.clearProperty("update.server");
        DataSourceManager.getInstance().startUpdate(false, true);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void keysWithoutListenerAndSectionsThatAreNoObjectAreSkipped() throws Exception {
        listen("b1");
        listen("b2");
        // "nobody" has no listener and b1's value is a string rather than an object, so only b2 is
        // dispatched, with source "mtop".
        TestSupport.write(server, "update.json", "{\"nobody\":{\"x\":1},\"b1\":\"text\",\"b2\":{\"x\":2}}");
        DataSourceManager.getInstance().startUpdate(false, true);
        assertEquals("[b2 listener false, b2 {\"x\":2} mtop]", heard.toString());
    }

    @Test
    public void theKeptAnswerServesFromCacheUntilInvalidatedOrCleared() throws Exception {
        listen("c1");
        listen("c2");
        TestSupport.write(server, "update.json", "{\"c1\":{\"v\":1},\"c2\":{\"v\":1}}");
        // The first check stores both sections; the server is then changed to offer c1 version 2
        // only.
        DataSourceManager.getInstance().startUpdate(false, true);
        TestSupport.write(server, "update.json", "{\"c1\":{\"v\":2}}");
        // Drops c2 from the kept answer.
        DataSourceManager.getInstance().invalidUpdateInfo("c2");
        heard.clear();
        // With true as the first argument, the kept answer is used: c1 still has v 1, and the
        // invalidated c2 is not dispatched.
        DataSourceManager.getInstance().startUpdate(true, true);
        assertEquals("[c1 listener false, c1 {\"v\":1} mtop]", heard.toString());
        DataSourceManager.getInstance().clearCache();
        heard.clear();
        // Once the cache is cleared, the same call fetches afresh and sees v 2.
        DataSourceManager.getInstance().startUpdate(true, true);
        assertEquals("[c1 listener false, c1 {\"v\":2} mtop]", heard.toString());
    }

    @Test
    public void onTheMainThreadTheCheckRunsOnTheAppsExecutor() throws Exception {
        listen("e1");
        TestSupport.write(server, "update.json", "{\"e1\":{}}");
        final List<Runnable> queued = new ArrayList<>();
        // The executor only queues the task, so startUpdate called from the test's main thread
        // returns without dispatching.
        TestSupport.initRuntime().threadExecutorImpl = queued::add;
        DataSourceManager.getInstance().startUpdate(false, true);
        assertTrue(heard.isEmpty());
        // Running the queued task on another thread performs the check and dispatches e1.
        Thread worker = new Thread(queued.get(0));
        worker.start();
        worker.join();
        assertEquals("[e1 listener false, e1 {} mtop]", heard.toString());
    }

    @Test
    public void addedUpdateInfoIsUnwrappedAndItsPatchListenerHandedOn() {
        listen("d1");
        // The outer "data" wrapper is removed before dispatch; the source becomes "scan" and the
        // listener is passed on, shown as true.
        DataSourceManager.getInstance().addUpdateInfo("{\"data\":{\"d1\":{\"v\":3}}}", UpdateSource.SCAN,
                new UpdateListener.PatchProcessListener() {
                    public void patchStart() {
                    }

                    public void patchSuccess() {
                    }

                    public void patchFailed(String errorMsg) {
                    }

                    public void hasPatched(boolean patched) {
                    }
                });
        // Text that is not JSON dispatches nothing, so heard keeps only the d1 entries.
        DataSourceManager.getInstance().addUpdateInfo("{not json", UpdateSource.SCAN, null);
        assertEquals("[d1 listener true, d1 {\"v\":3} scan]", heard.toString());
    }
}
