package com.taobao.update.datasource;

import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.UpdateConfig;
import com.taobao.update.datasource.local.LocalDataStore;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.UpdateRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets the update data and hands each section of it to the listeners of the section's key. The
 * server's last answer is kept as a cache until clearCache().
 */
public class DataSourceManager {
    private static final String CACHE_KEY = "update_cache";
    private static final DataSourceManager instance = new DataSourceManager();

    /** The SDK's settings; by default read from system properties. */
    public static UpdateAdapter sUpdateAdapter = new UpdateAdapter();

    private final Map<String, List<UpdateListener>> listeners = new HashMap<>();

    public static DataSourceManager getInstance() {
        return instance;
    }

    public synchronized void registerListener(String key, UpdateListener listener) {
        List<UpdateListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);
    }

    /**
     * Runs on the calling thread, or on the app's thread executor when called on the main thread.
     * fromCache takes the kept answer when there is one instead of asking the server; notify is
     * handed on to the listeners.
     */
    public void startUpdate(final boolean fromCache, final boolean notify) {
        UpdateConfig config = UpdateRuntime.getConfig();
        if (Looper.myLooper() == Looper.getMainLooper() && config.threadExecutorImpl != null) {
            config.threadExecutorImpl.execute(new Runnable() {
                @Override
                public void run() {
                    startUpdate(fromCache, notify);
                }
            });
            return;
        }
        String cached = fromCache ? store().getSP(CACHE_KEY) : "";
        JSONObject updateInfo;
        if (!TextUtils.isEmpty(cached)) {
            updateInfo = JSON.parseObject(cached);
        } else {
            updateInfo = new MtopUpdateQuery(UpdateRuntime.getContext(), config.ttid, config.group, config.isOutApk).queryUpdateInfo();
            if (updateInfo == null) {
                Logger.log("no update data from the server");
                return;
            }
            store().updateSP(CACHE_KEY, updateInfo.toString());
        }
        dispatch(updateInfo, notify, UpdateSource.MTOP_SOURCE, null);
    }

    /**
     * Hands on update data given as text (a {"data":{...}} wrapper is taken off); patchListener is
     * given to the listeners first.
     */
    public void addUpdateInfo(String json, String source, UpdateListener.PatchProcessListener patchListener) {
        JSONObject updateInfo;
        try {
            updateInfo = JSON.parseObject(json);
        } catch (Exception e) {
            Logger.log("bad update data from " + source, e);
            return;
        }
        if (updateInfo != null) {
            dispatch(updateInfo, true, source, patchListener);
        }
    }

    private void dispatch(JSONObject updateInfo, boolean notify, String source, UpdateListener.PatchProcessListener patchListener) {
        if (updateInfo.get("data") instanceof JSONObject) {
            updateInfo = updateInfo.getJSONObject("data");
        }
        for (String key : updateInfo.keySet()) {
            List<UpdateListener> keyListeners;
            synchronized (this) {
                keyListeners = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : null;
            }
            if (keyListeners == null) {
                Logger.log("no listener for update key " + key);
                continue;
            }
            if (!(updateInfo.get(key) instanceof JSONObject)) {
                Logger.log("update key " + key + " is not a JSON object");
                continue;
            }
            for (UpdateListener listener : keyListeners) {
                listener.patchProcessListener(patchListener);
                listener.onUpdate(notify, updateInfo.getJSONObject(key), source);
            }
        }
    }

    public void clearCache() {
        store().updateSP(CACHE_KEY, "");
    }

    /**
     * Drops one section from the kept answer.
     */
    public void invalidUpdateInfo(String key) {
        String cached = store().getSP(CACHE_KEY);
        if (!TextUtils.isEmpty(cached)) {
            JSONObject updateInfo = JSON.parseObject(cached);
            updateInfo.remove(key);
            store().updateSP(CACHE_KEY, updateInfo.toString());
        }
    }

    private LocalDataStore store() {
        return LocalDataStore.getInstance(UpdateRuntime.getContext());
    }

    /**
     * The SDK's settings source.
     */
    public static class UpdateAdapter {
        public String getConfig(String key, String defaultValue) {
            return System.getProperty(key, defaultValue);
        }
    }
}
