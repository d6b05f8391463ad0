/*
 * Fetches a patch description from a fixed test URL on an AsyncTask background thread when a
 * broadcast arrives. If the response holds no bundle update, the hard-coded app version in the
 * JSON is replaced with the installed version name, and the JSON is queued with DataSourceManager
 * as a scan-sourced update.
 */
package com.tmall.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.utils.AppInfo;

/**
 * 执行指定Url地址的更新
 */
public class AndFixTestReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		new AsyncTask<String, Integer, Void>() {
			@Override
			protected Void doInBackground(String... url) {
				UpdateFetcher updateFetcher = new UpdateFetcher();
				// Null means the request failed or the body was empty, and then nothing is queued.
				UpdateResult result = updateFetcher.fetchUpdateResult(url[0]);
				if (result != null) {
					if (result.bundleUpdateData == null) {
						String sourceVersion = AppInfo.getVersionName();
						// Every occurrence of the literal version, the same one used in the URL,
						// is replaced, so the queued JSON names the running app's version.
						String sourceJson = result.newUpdateJson.replace("5.11.8.8", sourceVersion);
						DataSourceManager.getInstance().addUpdateInfo(sourceJson, UpdateSource.SCAN, null);
					}
				}
				return null;
			}
		}.execute("http://test-platform.example/rpc/apatch/get_data_via_id.json?appVersion=5.11.8.8&patchVersion=434&fileId=7593429&priority=0&projectId=35206&extData=0");
	}
}
