/*
 * Builds a fixed baseline APK update description from an inline JSON string when a broadcast
 * arrives. It clears ApkCacheManager for the same version string the JSON declares, then runs
 * ApkUpdateTask with that data on an AsyncTask background thread.
 */
package com.tmall.update.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.taobao.update.apk.ApkUpdateTask;
import com.taobao.update.apk.MainUpdateData;
import com.taobao.update.apk.cache.ApkCacheManager;

/**
 * 执行指定json信息的基线更新
 */
public class ApkTestReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		String json = "{\"channelNum\":\"10002647\",\"downloadUrl\":\"https://downloads.example/publish/app/7.2.2-58273-0/206200@app_7.2.2.apk\",\"etag\":\"f19143c10d9468bb17798f8326c7c503\",\"httpsUrl\":\"https://downloads.example/publish/app/7.2.2-58273-0/206200@app_7.2.2.apk\",\"info\":\"这是一个测试更新\",\"md5\":\"ef10c94f8ba618c15842573f455fb318\",\"packageUrl\":\"http://downloads.example/publish/app/7.2.2-58273-0/206200@app_7.2.2.apk\",\"remindCount\":1,\"remindStrategy\":2,\"size\":65256283,\"version\":\"99.99.99\"}";
		// fastjson maps the JSON keys onto MainUpdateData fields by name; parsing happens on the
		// receiver's thread, before any background work.
		final MainUpdateData mainUpdateData = JSON.parseObject(json, MainUpdateData.class);
		// Runs before the background task is queued, and uses the same version literal as the
		// JSON's version field.
		ApkCacheManager.instance.clear("99.99.99");
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... noused) {
				ApkUpdateTask apkUpdateTask = new ApkUpdateTask();
				apkUpdateTask.execute(true, mainUpdateData);
				return null;
			}
		}.execute();
	}
}
