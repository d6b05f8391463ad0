package com.taobao.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.framework.Logger;
import com.taobao.update.model.NativeLibInfo;
import com.taobao.update.nativelib.NativeLibInstaller;
import com.taobao.update.utils.AppInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Native library update: listens to the "nativelib" section ({"libs":[{"url","md5","path"}]}),
 * fetches the libraries into filesDir/nativelib and loads them. stUpdateListener hears how it goes.
 */
public class UpdateManager extends BaseUpdateComponent implements UpdateListener {
    public static NativeLibListener stUpdateListener;

    public UpdateManager() {
        DataSourceManager.getInstance().registerListener("nativelib", this);
    }

    @Override
    public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
        UpdateTask task = new UpdateTask();
        File dir = new File(Logger.getContext().getFilesDir(), "nativelib");
        dir.mkdirs();
        task.downLoadPath = dir.getAbsolutePath();
        task.libInfos = new ArrayList<>();
        JSONArray libs = updateInfo.getJSONArray("libs");
        if (libs != null) {
            for (int i = 0; i < libs.size(); i++) {
                task.libInfos.add(AppInfo.toJavaObject(libs.getJSONObject(i), NativeLibInfo.class));
            }
        }
        new NativeLibInstaller().excute(task);
    }

    @Override
    public void patchProcessListener(PatchProcessListener listener) {
    }

    public interface NativeLibListener {
        void onDownloadStart();

        void onDownloadFinish(boolean success);

        /** 3 no library, 4 the class loader takes no library folder, 5 a library failed to load, else the download's code. */
        void onError(int errorCode);

        void onLoaded();
    }
}
