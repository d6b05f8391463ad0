/*
 * Receives dynamic-update payloads from DataSourceManager and turns either a rollback marker or
 * the first bundle entry into BundleUpdateData. It runs that data through BundleUpdateExecutor and
 * reports the outcome to an optional patch process listener. The static listener list and
 * foreground flag are shared across all instances; notifyUpdateState and notifyFinish fan events
 * out over a snapshot of that list. Construction registers for the "dynamic" source and consumes
 * any stored update timeline. The lifecycle callbacks use Logger.sBundleUpdateSuccess to decide
 * whether to schedule a repeating exit alarm when backgrounded, or to kill the process after
 * exitDelayMs on exit.
 */
package com.taobao.update.bundle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;
import android.taobao.atlas.util.i;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.monitor.UpdateStatistics;
import com.taobao.update.bundle.history.UpdateTimeLine;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.datasource.local.LocalDataStore;
import com.taobao.update.result.BundleUpdateStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BundleUpdateManager extends BaseUpdateComponent implements UpdateListener{
    /**
     * When false, doUpdate only applies payloads whose source is SCAN; set from the constructor
     * argument.
     */
    private boolean    onLineUpdateEnabled = true;//配置
    /**
     * Guards onBackground so the exit receiver and alarm are registered at most once per instance.
     */
    private boolean    exitAlarmSet        = false;
    /**
     * Delay before onExit kills the process; a constructor value of 0 keeps the 5000 ms default.
     */
    private int exitDelayMs         = 5000;
    /**
     * Optional; every call site null-checks it, so updates also run without a listener.
     */
    private UpdateListener.PatchProcessListener    patchListener;

    /**
     * Static registry read by the notify methods; registration skips entries already present by
     * equals.
     */
    public static List<UpdateStateListener> sUpdateStateListers = new ArrayList();
    /**
     * Reflects the last lifecycle callback: false after onBackground or onExit, true after
     * onForeground, and true before any callback.
     */
    public static boolean foreground = true;

    public BundleUpdateManager(int exitDelay, boolean enableOnlineUpdate){
        super();
        if(exitDelay != 0){
            exitDelayMs = exitDelay;
        }
        onLineUpdateEnabled = enableOnlineUpdate;

        // A missing APK_INSTALLED property defaults to false, so dd_update is wiped only when the
        // property explicitly reads true.
        if(Boolean.parseBoolean(System.getProperty("APK_INSTALLED", "false"))){
            RuntimeVariables.androidApplication.getSharedPreferences("dd_update",Context.MODE_PRIVATE).edit().clear().apply();
        }

        // Subscribing here is what makes payloads arrive later through onUpdate.
        DataSourceManager.getInstance().registerListener("dynamic",this);

        loadTimeline();
    }

    /**
     * If the stored timeline's lastversion is non-empty and differs from the running version name,
     * a reboot event is recorded with the old and new versions. For example, stored 1.0 and
     * running 1.1 commit one reboot record from 1.0 to 1.1. Any non-empty stored value is then
     * overwritten with an empty string, so the same timeline is not counted again on the next
     * construction.
     */
    private void loadTimeline(){
        String timeline = LocalDataStore.getInstance(Logger.getContext()).getSP("bundleupdatetimeline") ;
        if(!TextUtils.isEmpty(timeline)){
            UpdateTimeLine updateTimeLine = JSON.parseObject(timeline,UpdateTimeLine.class);
            if(updateTimeLine!=null  && !TextUtils.isEmpty(updateTimeLine.lastversion) && !AppInfo.getVersionName().equals(updateTimeLine.lastversion)){
                updateTimeLine.reboottime = System.currentTimeMillis();
                UpdateStatistics statistics = ServiceLocator.getInstance(UpdateStatistics.class);
                // The statistics service may be absent; in that case nothing is recorded, but the
                // timeline is still cleared.
                if(statistics != null){
                    statistics.add("ddefficiency",true,"reboot","","",updateTimeLine.lastversion,AppInfo.getVersionName(),"");
                    statistics.commit("ddefficiency");

                }
            }
            LocalDataStore.getInstance(Logger.getContext()).updateSP("bundleupdatetimeline","");
        }
    }

    /**
     * Iterates a copy of the list, so a listener can register or unregister during its callback
     * without a ConcurrentModificationException; null entries are skipped.
     */
    public static void notifyFinish(boolean updateSuccess){
        List<UpdateStateListener> listeners = new ArrayList(sUpdateStateListers);
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            UpdateStateListener listener = (UpdateStateListener)iterator.next();
            if(listener != null) {
                listener.onUpdateFinish(Boolean.valueOf(updateSuccess));
            }
        }

    }

    /**
     * Uses the same snapshot iteration as notifyFinish and forwards the step, the success flag and
     * the message to each listener.
     */
    public static void notifyUpdateState(BundleUpdateStep step, boolean success, String msg){
        List<UpdateStateListener> listeners = new ArrayList(sUpdateStateListers);
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            UpdateStateListener listener = (UpdateStateListener)iterator.next();
            if(listener != null) {
                listener.onStateUpdated(step, success, msg);
            }
        }

    }
    /**
     * Because of the contains check, the same listener is never held twice and a repeated call is
     * a no-op.
     */
    public static void registUpdateLister(UpdateStateListener listener) {
        if(!sUpdateStateListers.contains(listener)) {
            sUpdateStateListers.add(listener);
        }

    }
    public static void unRegistUpdateLister(UpdateStateListener listener) {
        if(sUpdateStateListers.contains(listener)) {
            sUpdateStateListers.remove(listener);
        }

    }

    /**
     * Callback contract: onStateUpdated is called per update step, and onUpdateFinish is called
     * with the final outcome.
     */
    public interface UpdateStateListener {
        void onStateUpdated(BundleUpdateStep step, boolean success, String msg);

        void onUpdateFinish(Boolean state);
    }

    /**
     * Returns false on each early rejection: the jsSwitch preference is off, the payload is null,
     * g.isUpdated() is true, online updates are disabled for a non-scan source, or the bundles
     * array is missing or empty. Otherwise it returns true, even when the executor failed or
     * threw, because the catch swallows every Throwable; success or failure reaches callers only
     * through the patch listener.
     */
    @Override
    public boolean doUpdate(JSONObject updateInfo, boolean notify, String source) {
        // Set before any check, so it stays true even when the payload is rejected below.
        g.updateHappend = true;
        try {
            /** 受运营开关控制 **/
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication);
            // A missing jsSwitch counts as enabled.
            if(!preferences.getBoolean("jsSwitch", true)){
                return false;
            }

            if(updateInfo == null ){
                return false;
            }

            /** 更新中，或者已经更新，终止 **/
            if (g.isUpdated()){
                return false;
            }


            /** 输出看看得到怎样的配置 */
            i.appendLog("server_response_"+AppInfo.getVersionName(),updateInfo);
            i.persisitKeyPointLog(AppInfo.getVersionName());

            // For example, with online updates off, source SCAN in any letter case proceeds, while
            // any other source returns false.
            if(!onLineUpdateEnabled && !UpdateSource.SCAN.equalsIgnoreCase(source))
                return false;

            if(patchListener!=null) {
                patchListener.patchStart();
            }


            BundleUpdateData updateData = null;
            UpdateResult result = null;
            // The presence of the rollback key alone selects rollback; its value is ignored and no
            // bundle list is needed.
            if(updateInfo.containsKey("rollback")) {
                updateData = new BundleUpdateData();
                updateData.rollback = true;
                result = new BundleUpdateExecutor().execute(updateData,false, source);
            }else{

                if (updateInfo.getJSONArray("bundles")==null
                        || updateInfo.getJSONArray("bundles").isEmpty())
                    return false;

                // Only the first element of bundles is executed; any later entries are ignored.
                JSONObject patchItem = updateInfo.getJSONArray("bundles").getJSONObject(0);
                updateData = AppInfo.toJavaObject(patchItem, BundleUpdateData.class);

                result = new BundleUpdateExecutor().execute(updateData, false, source);
            }

            // The cache is cleared on success and on error -45, the code TPatchVersionChecker sets
            // for a version mismatch, so that payload is dropped; other failures keep the cache.
            if(result!=null && result.success){

                DataSourceManager.getInstance().clearCache();

                /** 更新成功 **/
                if(patchListener!=null) {
                    patchListener.patchSuccess();
                }

            }else  if(result!=null && result.errorCode == -45){
                DataSourceManager.getInstance().clearCache();
                if(patchListener!=null) {
                    patchListener.patchFailed(result.errorMsg);
                }
            }else{
                if (patchListener!=null){
                    patchListener.patchFailed(result.errorMsg);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void patchProcessListener(UpdateListener.PatchProcessListener listener) {
        this.patchListener = listener;
    }

    @Override
    public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
        doUpdate(updateInfo, notify, source);
    }

    @Override
    public void onBackground() {
        foreground = false;
        if(Logger.sBundleUpdateSuccess && !exitAlarmSet) {
            RuntimeVariables.androidApplication.registerReceiver(new BundleInstalledExitAppReceiver(),new IntentFilter(BundleInstalledExitAppReceiver.ACTION));
            AlarmManager alarmManager = (AlarmManager)RuntimeVariables.androidApplication.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(RuntimeVariables.androidApplication, BundleInstalledExitAppReceiver.class);
            intent.setAction(BundleInstalledExitAppReceiver.ACTION);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long delay = 300000;
            // ELAPSED_REALTIME_WAKEUP can wake the device; FLAG_UPDATE_CURRENT with request code 0
            // reuses a single PendingIntent for this action.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + delay, delay, PendingIntent.getBroadcast(RuntimeVariables.androidApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            exitAlarmSet = true;
            Log.d("BundleInstaller", "设置杀掉进程定时器成功,开始触发时间：" + (elapsedRealtime + delay) + " 间隔重复时间： " + delay);
        }
    }

    @Override
    public void onForeground() {
        foreground = true;
    }

    @Override
    public void onExit() {
        foreground = false;
        if(Logger.sBundleUpdateSuccess){
            //执行后台更新，且更新成功。延迟后杀一次进程
            Handler handler= new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    c.getInstance().clearActivityStack();
                    BundleInstalledExitAppReceiver.cancelAlarmService();//进程被动启动，将定时checker关闭
                    AppInfo.killChildProcesses(Logger.getContext());
                    Process.killProcess(Process.myPid());
                }
            }, exitDelayMs);
        }

    }



}
