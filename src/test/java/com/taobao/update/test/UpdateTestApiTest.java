/*
 * Tests the QA test API: fetching update data from an HTTP URL, reading UpdateParams, posting the
 * local-test notification, and handling unreachable, empty or malformed answers. The class
 * registers itself as BundleUpdateManager's state listener. Both step reports and a probe
 * DataSourceManager listener append to heard, so their order shows when each step and each
 * delivery happened.
 */
package com.taobao.update.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.TestSupport;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.test.api.UpdateParams;
import com.taobao.update.test.api.UpdateTestApi;
import com.tmall.update.test.RemoteBundleUpdater;
import com.tmall.update.test.UpdateFetcher;
import com.yunos.tv.edu.bundle.update.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTestApiTest implements BundleUpdateManager.UpdateStateListener {
    private final List<String> heard = new ArrayList<>();
    private File server;

    /**
     * Records each step as "STEPn success message".
     */
    public void onStateUpdated(BundleUpdateStep step, boolean success, String msg) {
        heard.add(step + " " + success + " " + msg);
    }

    public void onUpdateFinish(Boolean state) {
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.initRuntime();
    }

    @Test
    public void doUpdateRunsTheDataOfAnHttpUrl() throws Exception {
        BundleUpdateManager.registUpdateLister(this);
        DataSourceManager.getInstance().registerListener("probe", new UpdateListener() {
            public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
                heard.add("probe " + source);
            }

            public void patchProcessListener(PatchProcessListener listener) {
            }
        });
        // qa.json wraps a probe section in a data field.
        TestSupport.write(server, "qa.json", "{\"data\":{\"probe\":{}}}");
        // TestUpdateListener gets only a url; it fetches qa.json, reports STEP1 success, and hands
        // the probe section on with source scan.
        new TestUpdateListener().onUpdate(true, JSON.parseObject("{\"url\":\"" + TestSupport.url("qa.json") + "\"}"), "");
        // none.json is never served, so STEP1 fails with a message ending in that URL.
        new UpdateTestApi().doUpdate(TestSupport.url("none.json"));
        assertEquals("[STEP1 true 接口请求成功, probe scan, STEP1 false 获取接口数据失败，" + TestSupport.url("none.json") + "]",
                heard.toString());
    }

    @Test
    public void updateParamsComeFromBuildTxtAndTheOnlineSwitch() {
        UpdateParams params = new UpdateParams(RuntimeVariables.androidApplication);
        // The parameters are read when UpdateParams is constructed; online update starts out
        // false.
        assertEquals("4242 1.0.1 77 false", params.buildId + " " + params.targetVersion + " " + params.dexCode + " "
                + params.onLineUpdateEnabled);
        // The switch is stored as the string "true" under auto_bundle_update in the default shared
        // preferences.
        params.setOnlineUpdateState(true);
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication)
                .getString("auto_bundle_update", ""));
    }

    @Test
    public void theLocalTestNotificationIsPostedOnDebugBuildsOnly() {
        NotificationManager notifications = (NotificationManager)
                RuntimeVariables.androidApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the application is not debuggable, enableLocalTest posts nothing.
        LocalTestComponent.enableLocalTest();
        assertEquals(0, shadowOf(notifications).size());
        // Setting FLAG_DEBUGGABLE on the application info makes the second call post notification
        // 1102 with the app icon.
        RuntimeVariables.androidApplication.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LocalTestComponent.enableLocalTest();
        assertEquals("动态部署配置", shadowOf(shadowOf(notifications).getNotification(1102)).getContentText());
        assertEquals(R.drawable.app_icon, shadowOf(notifications).getNotification(1102).getSmallIcon().getResId());
    }

    @Test
    public void unreachableEmptyOrMalformedAnswersGiveNoUpdateData() throws Exception {
        TestSupport.write(server, "empty.json", "");
        TestSupport.write(server, "bad.json", "{bad");
        // Nothing listens on port 1 of localhost, so the fetch gives null.
        assertNull(new UpdateDataFetcher().getUpdateData("http://localhost:1/none"));
        assertNull(new UpdateFetcher().fetchUpdateResult(TestSupport.url("empty.json")));
        // Malformed JSON still yields a result: the raw text stays in newUpdateJson while
        // bundleUpdateData is null.
        com.tmall.update.test.UpdateResult bad = new UpdateDataFetcher().getUpdateData(TestSupport.url("bad.json"));
        assertEquals("{bad null", bad.newUpdateJson + " " + bad.bundleUpdateData);
        assertFalse(RemoteBundleUpdater.execute(TestSupport.url("bad.json")).success);
        // BundleUpdateStep.STEP1 keeps its state between calls: here it still reads success, and
        // UpdateChecker's empty answer then sets it to failed with the URL followed by "请求失败".
        assertTrue(JSON.toJSONString(BundleUpdateStep.STEP1).contains("\"success\":true"));
        assertFalse(UpdateChecker.execute(TestSupport.url("empty.json")).success);
        assertEquals("{\"name\":\"STEP1\",\"success\":false,\"msg\":\"" + TestSupport.url("empty.json")
                + "请求失败\"}", JSON.toJSONString(BundleUpdateStep.STEP1));
    }
}
