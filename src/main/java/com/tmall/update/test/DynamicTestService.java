/*
 * Runs dynamic-deployment tests across app restarts on the IntentService worker thread. When no
 * versions are saved, it asks testDataApi for all dynamic versions and keeps the three-part ones
 * in string order. It applies the first of them through UpdateTestApi, saves the rest in the
 * onlineVersions preferences and restarts. Later runs, while the saved set is non-empty, apply and
 * remove its first version and restart again. If the query yields no usable version,
 * runDynamicUpdate applies the build named by updateParams, writes the BundleUpdateStep states to
 * a file and restarts. A restart marker file is created before each version restart and deleted at
 * the start of each run.
 */
package com.tmall.update.test;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.test.UpdateSettingsActivity;
import com.taobao.thread.ThreadSchedulers;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.framework.Logger;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.test.FileUtils;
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
     * Both test settings are read from UpdateTestApi once, when this class is initialised;
     * updateParams.buildId feeds runDynamicUpdate's URL and the whole object feeds the version
     * query.
     */
    protected static MtopApi testDataApi = UpdateTestApi.testDataApi;
    protected static UpdateParams updateParams = UpdateTestApi.updateParams;

    public DynamicTestService() {
        super("dynamictest");
    }

    /**
     * Applies the build named by updateParams.buildId for the running version name, then records
     * every step state and restarts. The toast runs on the ThreadSchedulers scheduler chosen by
     * subscribeOn, while both map steps and the final consumer run on Schedulers.io because of
     * observeOn.
     */
    private void runDynamicUpdate(final File dynamicDir) {
        final String url = String.format("http://test-platform.example/rpc/dynamicBundle/get_bdl_data_via_id_v_2_mudp.json?buildTaskId=%s&sourceVersion=%s", updateParams.buildId, AppInfo.getVersionName());
        Observable.just(url).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) {
                if (!disposable.isDisposed()) {
                    Logger.toast("开始动态更新，" + url);
                }
            }
        }).subscribeOn(ThreadSchedulers.getScheduler()).observeOn(Schedulers.io()).map(new Function<String, JSONObject>() {
            @Override
            public JSONObject apply(String s) {
                // Only probes the Mtop update endpoint to set STEP0; the returned JSON is passed
                // on, but the next step ignores it.
                JSONObject jsonObject = new MtopUpdateQuery(Logger.getContext(), "YOUR_TTID", "YOUR_APP_GROUP", false).queryUpdateInfo();
                if (jsonObject != null) {
                    BundleUpdateStep.STEP0.success(true);
                    BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查成功");
                } else {
                    BundleUpdateStep.STEP0.success(false);
                    BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查失败");
                }
                // The listener copies each reported state onto its step and sets STEP7 from the
                // finish flag; it is registered before STEP1 is reported through the manager.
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
                BundleUpdateManager.notifyUpdateState(BundleUpdateStep.STEP1, true, "接口请求成功");
                return jsonObject;
            }
        }).map(new Function<JSONObject, String>() {
            @Override
            public String apply(JSONObject jsonObject) {
                // Runs the actual update for the URL built above, not for anything from the Mtop
                // response.
                UpdateTestApi testApi = new UpdateTestApi();
                testApi.doUpdate(url);
                return url;
            }
        }).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                try {
                    // Step states are written before the restart so they outlast it; any failure
                    // in writing or restarting is only printed.
                    FileUtils.writeFile(JSON.toJSONString(BundleUpdateStep.values()), new File(dynamicDir, "dynamic_result_temp.txt"));
                    UpdateSettingsActivity.restartApp(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * commit writes synchronously, so the remaining versions are stored before the app restarts.
     */
    private void saveOnlineVersions(Context ctx, Set<String> versions) {
        ctx.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).edit().putStringSet("versions", versions).commit();
    }

    /**
     * Returns the smallest version by string order, not numeric order: given "10.0.0" and "9.1.0"
     * it returns "10.0.0", because '1' sorts before '9'. Returns null when nothing is saved.
     */
    private String getFirstOnlineVersion(Context ctx) {
        Set<String> versions = ctx.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).getStringSet("versions", new HashSet<String>());
        String first = null;
        if (versions != null && versions.size() > 0) {
            first = new TreeSet<>(versions).first();
        }
        return first;
    }

    private void removeOnlineVersion(Context ctx, final String target) {
        // copy, because the set returned by SharedPreferences must not be modified in place
        Set<String> versions = new HashSet<>(ctx.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).getStringSet("versions", new HashSet<String>()));
        // Removing a version that is absent leaves the set unchanged, and the set is still
        // rewritten.
        versions.remove(target);
        ctx.getSharedPreferences("onlineVersions", Context.MODE_PRIVATE).edit().putStringSet("versions", versions).commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // All result and marker files live in the dynamic folder of the app's external files
        // directory, which is created here on first use.
        File dynamicDir = new File(getExternalFilesDir(null), "dynamic");
        if (!dynamicDir.exists()) {
            dynamicDir.mkdirs();
        }
        // A marker left by the previous version restart is cleared, so each restart starts from a
        // fresh one.
        if (new File(dynamicDir, "restart").exists()) {
            new File(dynamicDir, "restart").delete();
        }
        // TreeSet keeps the collected versions unique and in string order, so pollFirst below
        // takes the smallest.
        final TreeSet<String> versions = new TreeSet<>();
        String firstOnlineVersion = getFirstOnlineVersion(this);
        // When nothing is saved, the full version list is fetched again from the test data API.
        if (TextUtils.isEmpty(firstOnlineVersion)) {
            // This chain has no subscribeOn, so map and consumer run synchronously on this worker
            // thread, and versions is filled before the size check below.
            Observable.just(updateParams).map(new Function<UpdateParams, JSONObject>() {
                @Override
                public JSONObject apply(UpdateParams updateParams) {
                    // A null answer is replaced by an object whose hasUpdate is "false", so the
                    // consumer sees "no update" instead of a null.
                    JSONObject jsonObject = testDataApi.queryAllDynamicInfo(updateParams);
                    Map<String, Object> map = new HashMap<>();
                    if (jsonObject == null) {
                        map.put("hasUpdate", "false");
                        jsonObject = new JSONObject(map);
                    }
                    return jsonObject;
                }
            }).subscribe(new Consumer<JSONObject>() {
                @Override
                public void accept(JSONObject jsonObject) {
                    if (jsonObject != null && jsonObject.getString("hasUpdate").equals("true")) {
                        JSONArray versions_json = jsonObject.getJSONArray("versions");
                        int length = versions_json.size();
                        for (int i = 0; i < length; i++) {
                            JSONObject temp = versions_json.getJSONObject(i);
                            String version = temp.getString("version");
                            if (version.split("\\.").length > 3) {
                                continue;
                            }
                            if (version.split("\\.").length == 3) {
                                versions.add(version);
                            }
                        }
                    }
                }
            });
            // With no usable online version, this falls back to the build-based deployment.
            if (versions.size() == 0) {
                runDynamicUpdate(dynamicDir);
            } else {
                // pollFirst removes the smallest version before it is applied, so the set saved
                // later holds only the versions still to run; the update and the restart then run
                // asynchronously on Schedulers.io.
                Observable.just(versions.pollFirst()).subscribeOn(Schedulers.io()).map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        UpdateTestApi testApi = new UpdateTestApi();
                        testApi.doUpdate(s);
                        return s;
                    }
                }).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // Saved after doUpdate returns: from {7.1.0, 7.2.0, 7.3.0}, 7.1.0 is
                        // applied and {7.2.0, 7.3.0} is saved.
                        saveOnlineVersions(DynamicTestService.this, versions);
                        try {
                            // The marker is written just before the restart; the next run deletes
                            // it at the top of onHandleIntent.
                            new File(dynamicDir, "restart").createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        UpdateSettingsActivity.restartApp(false);
                    }
                });
            }
        } else {
            // Reads the preferences a second time; this returns the same first version found
            // above, since nothing changed them in between.
            String firstVersion = getFirstOnlineVersion(this);
            if (!TextUtils.isEmpty(firstVersion)) {
                // Same flow as the fetch branch, but the applied version is removed from the saved
                // set instead of a new set being saved.
                Observable.just(firstVersion).subscribeOn(Schedulers.io()).map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        UpdateTestApi testApi = new UpdateTestApi();
                        testApi.doUpdate(s);
                        return s;
                    }
                }).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        // Removed only after doUpdate returns; if the process dies before that,
                        // the same version is applied again on the next run.
                        removeOnlineVersion(DynamicTestService.this, s);
                        try {
                            new File(dynamicDir, "restart").createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        UpdateSettingsActivity.restartApp(false);
                    }
                });
            } else {
                //如果当前线上列表中没有版本，直接执行动态部署
                runDynamicUpdate(dynamicDir);
            }
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
