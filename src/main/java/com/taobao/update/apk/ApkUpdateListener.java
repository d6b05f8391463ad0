/*
 * Registers itself for the "main" section when constructed. For each section it receives, it turns
 * the JSON into MainUpdateData and runs an APK update on the calling thread.
 */
package com.taobao.update.apk;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.utils.AppInfo;

/**
 * APK update: runs ApkUpdateTask for the "main" section of the update data.
 */
public class ApkUpdateListener extends BaseUpdateComponent implements UpdateListener {

    public ApkUpdateListener() {
        DataSourceManager.getInstance().registerListener("main", this);
    }

    @Override
    public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
        // Runs synchronously, so the dispatching thread stays blocked through the download and any
        // install confirm.
        new ApkUpdateTask().execute(notify, AppInfo.toJavaObject(updateInfo, MainUpdateData.class));
    }

    @Override
    public void patchProcessListener(PatchProcessListener listener) {
    }
}
