/*
 * On any broadcast, starts a full APK update from fixed JSON data. The JSON is parsed into
 * MainUpdateData, the APK cache entry for the same version the JSON names is cleared, and then an
 * ApkUpdateTask runs inside an AsyncTask's background method. The cache clear happens on the
 * receiving thread before the task is started.
 */
package com.taobao.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.taobao.update.apk.ApkUpdateTask;
import com.taobao.update.apk.MainUpdateData;
import com.taobao.update.apk.cache.ApkCacheManager;

public class ApkTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String json = "{\"channelNum\":\"600000\",\"downloadUrl\":\"https://download.example/publish/app/5.11.6-34608-2/600000@app_5.11.6.apk\",\"etag\":\"c856b0176e2ad65e51bb52e8bbb800f1\",\"httpsUrl\":\"https://download.example/publish/app/5.11.6-34608-2/600000@app_5.11.6.apk\",\"info\":\"\u8fd9\u662f\u4e00\u4e2a\u6d4b\u8bd5\u66f4\u65b0\",\"md5\":\"0ece58004747fca1ed52ee55d7eb68ce\",\"packageUrl\":\"http://download.example/publish/app/5.11.6-34608-2/600000@app_5.11.6.apk\",\"remindCount\":1,\"remindStrategy\":1,\"size\":61296399,\"version\":\"5.11.6\"}";
        // fastjson maps the JSON keys onto MainUpdateData's fields by name.
        final MainUpdateData updateData = JSON.parseObject(json, MainUpdateData.class);

        ApkCacheManager.instance.clear("5.11.6");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                return runApkUpdate(params);
            }

            protected Void runApkUpdate(Void... params) {
            	ApkUpdateTask task = new ApkUpdateTask();
                // This runs inside doInBackground, so ApkUpdateTask.execute is called off the
                // thread that received the broadcast.
                task.execute(true,updateData);
                return null;
            }
        };
        task.execute();
    }
}
