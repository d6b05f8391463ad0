package com.taobao.update.test.api.mtop;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.framework.Logger;
import com.taobao.update.test.api.UpdateParams;
import com.taobao.update.utils.AppInfo;

/**
 * The update server's dynamic-deploy test queries, on the same server as MtopUpdateQuery.
 */
public class MtopApi {

    /**
     * {"hasUpdate":"true","versions":[{"type","version"}]}: the dynamic versions online for this
     * build, or null.
     */
    public JSONObject queryAllDynamicInfo(UpdateParams params) {
        return query("dynamic/versions.json", params);
    }

    /**
     * {"bundles":[...]} or {"dynamic":{"bundles":[...]}}: the update to that version, or null.
     */
    public JSONObject queryExplicitVersionDynamicInfo(UpdateParams params, String version) {
        return query("dynamic/" + version + ".json", params);
    }

    private JSONObject query(String path, UpdateParams params) {
        try {
            String url = Uri.parse(MtopUpdateQuery.serverUrl(path)).buildUpon()
                    .appendQueryParameter("buildId", params.buildId)
                    .appendQueryParameter("appVersion", AppInfo.getVersionName())
                    .build().toString();
            return JSON.parseObject(MtopUpdateQuery.get(url));
        } catch (Exception e) {
            Logger.log("dynamic test query failed: " + path, e);
            return null;
        }
    }
}
