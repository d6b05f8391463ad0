/*
 * Fetches a dynamic-bundle description over HTTP, applies the first bundle under
 * data.dynamic.bundles with BundleUpdateExecutor, and then probes the Mtop update endpoint. Each
 * outcome is recorded in the shared BundleUpdateStep states: STEP1 reflects whether the fetch
 * returned text, a registered listener mirrors the manager's step reports, and STEP0 reflects the
 * Mtop probe. execute performs its own steps on the calling thread and turns any exception into a
 * failed UpdateResult carrying the exception text.
 */
package com.tmall.update.test;

import android.taobao.atlas.runtime.RuntimeVariables;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.bundle.BundleUpdateExecutor;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.utils.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteBundleUpdater {
    public static UpdateResult execute(String url){
        String content = fetchContent(url);
        // STEP1 is set from the fetch alone; parsing still runs when the text is empty.
        if(!TextUtils.isEmpty(content)){
            BundleUpdateStep.STEP1.success(true);
            BundleUpdateStep.STEP1.setMsg("");
        }else{
            BundleUpdateStep.STEP1.success(false);
            BundleUpdateStep.STEP1.setMsg(url+"请求失败");
        }
        UpdateResult updateResult = null;
        try {
            JSONObject object = JSON.parseObject(content);
            // An empty or null body, a missing data.dynamic path or an empty bundles array makes
            // one of these calls throw, and the catch below turns that into a failed result.
            JSONArray bundles = object.getJSONObject("data").getJSONObject("dynamic").getJSONArray("bundles");
            // Only the first bundle is applied; any further entries are ignored.
            BundleUpdateData bundleUpdateData = AppInfo.toJavaObject(bundles.getJSONObject(0), BundleUpdateData.class);
            BundleUpdateExecutor updateExecutor = new BundleUpdateExecutor();
            // Registered before the executor runs, so its step reports land on the enum values
            // that callers later serialise.
            BundleUpdateManager.registUpdateLister(new BundleUpdateManager.UpdateStateListener() {
                @Override
                public void onStateUpdated(BundleUpdateStep step, boolean success, String msg) {
                    step.success(success);
                    step.setMsg(msg);
                }

                @Override
                public void onUpdateFinish(Boolean success) {
                    BundleUpdateStep.STEP7.success(success);
                    BundleUpdateStep.STEP7.setMsg("");
                }
            });
            // This result is what execute returns, unless the Mtop probe below throws and the
            // catch replaces it.
            updateResult = updateExecutor.execute(bundleUpdateData,false,UpdateSource.JS);
            // The Mtop probe runs only after the update, and only if nothing before it threw.
            MtopUpdateQuery mtopUpdateQuery = new MtopUpdateQuery(RuntimeVariables.androidApplication, "YOUR_TTID", "YOUR_APP_GROUP", false);
            JSONObject result = mtopUpdateQuery.queryUpdateInfo();
            if (result != null) {
                BundleUpdateStep.STEP0.success(true);
                BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查成功");
            } else {
                BundleUpdateStep.STEP0.success(false);
                BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查失败");
            }
        }catch (Exception e){
            e.printStackTrace();
            // On any failure the result is rebuilt with success false and errorMsg set to the
            // exception's toString.
            updateResult = new UpdateResult();
            updateResult.success = false;
            updateResult.errorMsg = e.toString();
        }
        return updateResult;
    }

    /**
     * Every exception from the request is printed and swallowed; null is returned, which execute
     * records as a failed fetch.
     */
    private static String fetchContent(String url) {
        String content = null;
        try {
            content = readContentFromGet(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads the whole body line by line using the platform default charset and joins the lines
     * without separators. There is no status check, so for a 4xx or 5xx response HttpURLConnection
     * throws an IOException from getInputStream.
     */
    public static String readContentFromGet(String postUrl) throws IOException {
        URL url = new URL(postUrl);
        String str = null;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String lines;
        try {
            while ((lines = reader.readLine()) != null) {
                str += lines;
            }
        } finally {
            // The finally block closes the reader and disconnects even when reading fails.
            reader.close();
            connection.disconnect();
        }
        // str starts as null, so the text begins with "null"; strip those 4 characters (an empty
        // answer stays empty)
        return str == null ? "" : str.substring(4);
    }
}
