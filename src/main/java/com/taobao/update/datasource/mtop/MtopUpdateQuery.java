package com.taobao.update.datasource.mtop;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.framework.Logger;
import com.taobao.update.utils.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the update data of this app. The server's address is the setting
 * "update.server" (DataSourceManager.sUpdateAdapter); the answer is {"main":{...},"dynamic":{...},...}.
 */
public class MtopUpdateQuery {
    public static final String SERVER_KEY = "update.server";

    private final Context context;
    private final String ttid;
    private final String group;
    private final boolean isOutApk;

    public MtopUpdateQuery(Context context, String ttid, String group, boolean isOutApk) {
        this.context = context;
        this.ttid = ttid;
        this.group = group;
        this.isOutApk = isOutApk;
    }

    /**
     * The update data, or null when there is no server setting, no answer or no JSON object.
     */
    public JSONObject queryUpdateInfo() {
        try {
            String url = Uri.parse(serverUrl("update.json")).buildUpon()
                    .appendQueryParameter("ttid", ttid)
                    .appendQueryParameter("group", group)
                    .appendQueryParameter("appVersion", AppInfo.getVersionName())
                    .appendQueryParameter("packageName", context.getPackageName())
                    .appendQueryParameter("isOutApk", String.valueOf(isOutApk))
                    .build().toString();
            return JSON.parseObject(get(url));
        } catch (Exception e) {
            Logger.log("update query failed", e);
            return null;
        }
    }

    /** The URL of a path on the update server. */
    public static String serverUrl(String path) {
        String server = DataSourceManager.sUpdateAdapter.getConfig(SERVER_KEY, "");
        if (TextUtils.isEmpty(server)) {
            throw new IllegalStateException("no update server set (" + SERVER_KEY + ")");
        }
        return server.replaceAll("/+$", "") + "/" + path;
    }

    /** The body of a GET answered with 200, else an exception. */
    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
