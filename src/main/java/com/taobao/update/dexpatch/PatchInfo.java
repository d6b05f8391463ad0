/*
 * Holds one pushed patch description plus the download and install outcome that DexPatchManager
 * writes back into it. create copies the file fields from the JSON. Only when updateBundles is a
 * non-empty array does it build an UpdateInfo marked as a dex patch, whose items carry each
 * bundle's flags, version, type and dependencies.
 */
package com.taobao.update.dexpatch;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.atlas.update.model.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

public class PatchInfo {

    public String patchUrl;
    public String httpsUrl;
    public long size;
    public String md5;
    public String version;
    public boolean urgent;
    public String urgentInfo;
    public boolean installSuccess;
    public boolean downloadSuccess;
    public String dexPathFilePath;
    public int errorCode;
    public String errorInfo;

    public UpdateInfo updateInfo;

    /**
     * Returns null only for null input. urgent and urgentInfo keep their defaults when absent, and
     * updateInfo stays null without bundles.
     */
    public static PatchInfo create(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        PatchInfo patchInfo = null;
        String downloadUrl = jsonObject.getString("patchUrl");
        String httpsDownloadUrl = jsonObject.getString("httpsUrl");
        long fileSize = jsonObject.getLong("size");
        String baseVersion = jsonObject.getString("mainVersion");
        String fileMd5 = jsonObject.getString("md5");
        patchInfo = new PatchInfo();
        patchInfo.patchUrl = downloadUrl;
        patchInfo.httpsUrl = httpsDownloadUrl;
        patchInfo.size = fileSize;
        patchInfo.md5 = fileMd5;
        patchInfo.version = baseVersion;
        if (jsonObject.containsKey("urgent")){
            patchInfo.urgent = jsonObject.getBoolean("urgent");
        }
        if (jsonObject.containsKey("urgentInfo")){
            patchInfo.urgentInfo = jsonObject.getString("urgentInfo");
        }
        JSONArray bundles = jsonObject.getJSONArray("updateBundles");
        if (bundles != null && bundles.size() > 0) {
            patchInfo.updateInfo = new UpdateInfo();
            patchInfo.updateInfo.dexPatch = true;
            // The base version stored here is the same mainVersion that shouldDoPatch compares
            // with the running app version.
            patchInfo.updateInfo.baseVersion = baseVersion;
            patchInfo.updateInfo.updateBundles = new ArrayList<UpdateInfo.Item>();

            for (int i = 0; i < bundles.size(); i++) {
                JSONObject bundle = bundles.getJSONObject(i);
                UpdateInfo.Item bundleInfo = new UpdateInfo.Item();
                bundleInfo.isMainDex = bundle.getBoolean("isMainDex");
                bundleInfo.reset = bundle.getBoolean("reset");
                bundleInfo.name = bundle.getString("name");
                bundleInfo.unitTag = bundle.getString("unitTag");
                bundleInfo.srcUnitTag = bundle.getString("srcUnitTag");
                bundleInfo.dexpatchVersion = bundle.getLong("dexpatchVersion");
                // patchType defaults to 1 and resetHotPatch to false when their keys are missing.
                bundleInfo.patchType = bundle.containsKey("patchType") ? bundle.getIntValue("patchType"):1;
                bundleInfo.resetHotPatch = bundle.containsKey("resetHotPatch") ? bundle.getBoolean("resetHotPatch"):false;
                JSONArray dependency = bundle.getJSONArray("dependency");
                List<String> dependencyList = null;
                // dependency stays null rather than an empty list when the array is missing or
                // empty.
                if (dependency != null && dependency.size() > 0) {
                    dependencyList = new ArrayList<>();
                    for (int j = 0; j <dependency.size() ; j++) {
                        dependencyList.add((String)dependency.get(j));
                    }
                }
                bundleInfo.dependency = dependencyList;
                patchInfo.updateInfo.updateBundles.add(bundleInfo);
            }
        }
        return patchInfo;
    }

    public String getUrl(){
        // Prefers httpsUrl whenever it is non-empty and otherwise falls back to patchUrl.
        return !TextUtils.isEmpty(httpsUrl)?httpsUrl:patchUrl;
    }


}
