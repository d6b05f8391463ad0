/*
 * Downloads an update description over HTTP and wraps it in an UpdateResult that keeps the raw
 * JSON and, when present, the parsed data.bundleUpdate. getResponse tells failures apart: it
 * returns null on any error and an empty string on a non-200 status.
 */
package com.tmall.update.test;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.utils.AppInfo;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateFetcher {
    private String getResponse(final String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only connecting is limited, to five seconds; reading has no timeout here.
            connection.setConnectTimeout(5000);
            connection.connect();
            // Any status other than 200 skips the body and falls through to the empty string at
            // the end.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                while (-1 != (len = connection.getInputStream().read(buf))) {
                    bos.write(buf, 0, len);
                }
                // The body is read in 1 KiB chunks and decoded as UTF-8.
                return new String(bos.toByteArray(), "UTF-8");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    public UpdateResult fetchUpdateResult(final String url) {
        String resStr = getResponse(url);
        // Both null from an exception and "" from a non-200 status end here as a null result.
        if (TextUtils.isEmpty(resStr)) {
            return null;
        }
        UpdateResult result = new UpdateResult();
        result.newUpdateJson = resStr;
        try {
            JSONObject object = JSON.parseObject(resStr);
            // If the body is not a JSON object or lacks data.bundleUpdate, bundleUpdateData stays
            // null and parse errors are ignored, so callers still get the raw JSON.
            if (object.getJSONObject("data") != null && object.getJSONObject("data").getJSONObject("bundleUpdate") != null) {
                result.bundleUpdateData = AppInfo.toJavaObject(object.getJSONObject("data").getJSONObject("bundleUpdate"), BundleUpdateData.class);
            }
        }catch (Throwable e){
        }
        return result;
    }
}
