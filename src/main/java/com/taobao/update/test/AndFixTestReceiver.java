/*
 * On any broadcast, fetches patch update data from a fixed test URL on a background AsyncTask.
 * When the response has no bundle update data, its new update JSON is given to DataSourceManager
 * as a scanned update. Before that, the version string in the JSON is replaced with the running
 * app's version name, so the data targets the installed build.
 */
package com.taobao.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.utils.AppInfo;

public class AndFixTestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String dataUrl = "http://update-test.example/rpc/apatch/get_data_via_id.json?appVersion=5.11.8.8&patchVersion=434&fileId=7593429&priority=0&projectId=35206&extData=0";
        final AsyncTask<String, Object, Object> task = new AsyncTask<String, Object, Object>() {

            @Override
            protected Object doInBackground(String[] params) {
                // doInBackground only delegates, and the task produces no value.
                return fetchUpdateData(params);
            }


            protected Void fetchUpdateData(String... params) {
                UpdateDataFetcher fetcher = new UpdateDataFetcher();
                com.tmall.update.test.UpdateResult result = fetcher.getUpdateData(params[0]);
                // If the fetch fails, nothing is queued.
                if (result == null) {
                    return null;
                }
                if (result.bundleUpdateData == null) {
                    // Every occurrence of the fixed version in the JSON text becomes the app's own
                    // version name, e.g. an app at 6.0.0 receives JSON that names 6.0.0.
                    String data = result.newUpdateJson.replace("5.11.8.8", AppInfo.getVersionName());
                    DataSourceManager.getInstance().addUpdateInfo(data, UpdateSource.SCAN, null);
                }
                return null;
            }
        };
        task.execute(dataUrl);
    }

}
