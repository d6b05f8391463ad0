/*
 * IntentService that drives dynamic bundle update tests and restarts the app between runs.
 * onHandleIntent first removes any restart marker. If no version is saved, it fetches the online
 * versions, keeps those with three-part names, updates to the lowest, and saves the rest in the
 * onlineVersions preferences. If versions are already saved, it updates to the lowest saved one
 * and removes it. After each version update it creates dynamic/restart and restarts the app; when
 * no version is available, startDynamicUpdate runs a build-ID update, records step states in
 * BundleUpdateStep, writes them to a file and restarts.
 */
package com.taobao.update.test;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.rx.RxSchedulers;
import com.taobao.test.UpdateSettingsActivity;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.framework.Logger;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.test.api.UpdateParams;
import com.taobao.update.test.api.UpdateTestApi;
import com.taobao.update.test.api.mtop.MtopApi;
import com.taobao.update.utils.AppInfo;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DynamicTestService extends IntentService {

	
	/**
	 * Shared test API and parameters: updateParams.buildId fills the URL in startDynamicUpdate,
	 * and the whole object is passed to queryAllDynamicInfo.
	 */
	protected static MtopApi testDataApi = UpdateTestApi.testDataApi;
    protected static UpdateParams updateParams = UpdateTestApi.updateParams;

    /**
     * The toast runs at subscription on RxSchedulers.defaultScheduler, because doOnSubscribe sits
     * upstream of subscribeOn. observeOn(Schedulers.io()) then moves the query, both maps and the
     * final consumer onto an IO thread.
     */
    private void startDynamicUpdate(final File externalDir) {
        final String url = String.format("http://update-test.example/rpc/dynamicBundle/get_bdl_data_via_id_v_2_mudp.json?buildTaskId=%s&sourceVersion=%s", updateParams.buildId, AppInfo.getVersionName());
        Observable.just(url).
                doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        if (!disposable.isDisposed()) {
                            Logger.toast("开始动态更新，" + url);
                        }
                    }
                }).subscribeOn(RxSchedulers.defaultScheduler()
                ).observeOn(Schedulers.io()).map(new Function<String, JSONObject>() {
                    @Override
                    public JSONObject apply(String s) throws Exception {
                        MtopUpdateQuery query = new MtopUpdateQuery(Logger.getContext(), "YOUR_TTID", "YOUR_APP_GROUP", false);
                        JSONObject json = query.queryUpdateInfo();
                        // STEP0 records only whether the update query returned any JSON.
                        if (json != null) {
                            BundleUpdateStep.STEP0.success(true);
                            BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查成功");
                        } else {
                            BundleUpdateStep.STEP0.success(false);
                            BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查失败");
                        }
                        // Registered before doUpdate runs, this listener copies each reported
                        // state onto its step, so the BundleUpdateStep values written at the end
                        // reflect this update run; onUpdateFinish sets STEP7.
                        BundleUpdateManager.registUpdateLister(new BundleUpdateManager.UpdateStateListener() {
                            @Override
                            public void onStateUpdated(BundleUpdateStep step, boolean success, String msg) {
                                step.setMsg(msg);
                                step.success(success);
                            }

                            @Override
                            public void onUpdateFinish(Boolean success) {
                                BundleUpdateStep.STEP7.success(success);
                                BundleUpdateStep.STEP7.setMsg("");
                            }
                        });

                        // STEP1 is reported through BundleUpdateManager after the listener above
                        // has been registered.
                        BundleUpdateManager.notifyUpdateState(BundleUpdateStep.STEP1, true, "接口请求成功");
                        return json;
                    }
                }).map(new Function<JSONObject, String>() {
            @Override
            public String apply(JSONObject s) throws Exception {
                // The update uses the build-ID URL, not the query JSON; the JSON only decides the
                // STEP0 flags.
                new UpdateTestApi().doUpdate(url);
                return url;
            }
        }).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                try {
                    // Any exception from writing the file or restarting is caught and printed
                    // here, so it does not reach the stream.
                    FileUtils.writeFile(JSON.toJSONString(BundleUpdateStep.values()), new File(externalDir, "dynamic_result_temp.txt"));
                    UpdateSettingsActivity.restartApp(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * commit writes synchronously, so the remaining versions are saved before the restart that
     * follows.
     */
    private void saveOnlineVersions(Context context, Set<String> versions) {
        SharedPreferences preferences = context.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE);
        preferences.edit().putStringSet("versions", versions).commit();
    }

    /**
     * Returns the lowest stored version in string order, as they were taken from the TreeSet, or
     * null when none is stored. A set read back from preferences has no defined order.
     */
    private String getOnlineVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE);
        Set<String> versions = preferences.getStringSet("versions", new HashSet<String>());
        if (versions != null && versions.size() > 0) {
            return new TreeSet<>(versions).first();
        }
        return null;
    }

    private void removeOnlineVersion(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE);
        // The stored set is copied before removal, because the instance returned by getStringSet
        // must not be modified and putStringSet needs a new set for the change to be saved.
        Set<String> versions = new HashSet<String>(preferences.getStringSet("versions", new HashSet<String>()));
        versions.remove(version);
        context.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).edit().putStringSet("versions", versions).commit();

    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public DynamicTestService() {
        super("dynamictest");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * These lifecycle overrides only delegate; IntentService queues each intent and calls
     * onHandleIntent on its worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File externalDir = new File(getExternalFilesDir(null), "dynamic");
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }
        // Any marker left from an earlier run is removed; a new one is created only after a
        // version update finishes.
        File restartFile = new File(externalDir, "restart");
        if (restartFile.exists()) {
            restartFile.delete();
        }

        // Filled by the fetch chain below, which has no subscribeOn and so completes before
        // subscribe returns.
        final TreeSet<String> versions = new TreeSet<>();
        // A missing or empty saved set means the online list has to be fetched.
        if (TextUtils.isEmpty(getOnlineVersion(this))) {
            //get online versions
            Observable.just(updateParams).map(new Function<UpdateParams, JSONObject>() {
                @Override
                public JSONObject apply(UpdateParams info) throws Exception {
                    JSONObject onlineVersions = testDataApi.queryAllDynamicInfo(info);
                    Map<String, Object> defaultMap = new HashMap<>();
                    // A null response is replaced by hasUpdate false, so the consumer sees "no
                    // update" rather than a null value.
                    if (onlineVersions == null) {
                        defaultMap.put("hasUpdate", "false");
                        onlineVersions = new JSONObject(defaultMap);
                    }
                    return onlineVersions;
                }
            }).subscribe(new Consumer<JSONObject>() {
                @Override
                public void accept(JSONObject s) throws Exception {
                    if (s != null) {
                        if (s.getString("hasUpdate").equals("true")) {
                            JSONArray dataArray = s.getJSONArray("versions");
                            int length = dataArray.size();
                            for (int i = 0; i < length; i++) {
                                JSONObject data = dataArray.getJSONObject(i);
                                String versionName = data.getString("version");
                                if (versionName.split("\\.").length <= 3) {
                                    if (versionName.split("\\.").length == 3) {
                                        versions.add(versionName);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // The fetch above ran on this thread, so versions holds every usable online version.
            // An empty set runs the plain build-ID update.
            if (versions.size() == 0) {
                startDynamicUpdate(externalDir);
            } else {
                // pollFirst removes and returns the lowest name in string order, not numeric
                // order: from {7.9.1, 7.10.10} it takes 7.10.10, because '1' sorts before '9'.
                // After this, versions holds only the versions still to run.
                final String targetVersion = versions.pollFirst();
                // subscribeOn moves the update to an IO thread, so onHandleIntent returns without
                // waiting, and the consumer runs on that IO thread.
                Observable.just(targetVersion).
                        subscribeOn(Schedulers.io()).
                        map(new Function<String, String>() {
                            @Override
                            public String apply(String s) throws Exception {
                                new UpdateTestApi().doUpdate(s);
                                return s;
                            }
                        }).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The versions still to run are saved, and later starts take the lowest of
                        // them.
                        saveOnlineVersions(DynamicTestService.this, versions);
                        try {
                            // The restart marker is created only after the update; if creating it
                            // fails, the error is printed and the restart still happens.
                            new File(externalDir, "restart").createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        UpdateSettingsActivity.restartApp(false);

                    }
                });
            }
        } else {
            String version = getOnlineVersion(this);
            if (!TextUtils.isEmpty(version)) {
                Observable.just(version).
                        subscribeOn(Schedulers.io()).
                        map(new Function<String, String>() {
                            @Override
                            public String apply(String s) throws Exception {
                                new UpdateTestApi().doUpdate(s);
                                return s;
                            }
                        }).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Removing the version just applied lets the next start move on to the
                        // following saved version; once the set is empty, the online list is
                        // fetched again.
                        removeOnlineVersion(DynamicTestService.this, s);
                        try {
                            new File(externalDir, "restart").createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        UpdateSettingsActivity.restartApp(false);

                    }
                });
            } else {
                startDynamicUpdate(externalDir);
            }
        }
    }
}
