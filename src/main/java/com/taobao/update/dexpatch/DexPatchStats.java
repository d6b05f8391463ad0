/*
 * Records each dexpatch stage as one analytics commit under module dexpatch, point efficiency, and
 * keeps its state in the private dexpatch SharedPreferences. The static initializer registers
 * dimensions and measures and opens those preferences from DexPatchManager's context, so that
 * manager must be initialised first. stat dedups each commit by a persisted key and stores cold
 * install times to derive reboot_time later. It also keeps arrive and reboot timestamp strings
 * that getRecordDexpatchTimeInfo returns. The same file holds DexPatchManager's retry counter, and
 * cleanSP wipes all of it.
 */
package com.taobao.update.dexpatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.analytics.monitor.Monitor;
import com.alibaba.analytics.monitor.model.DimensionSet;
import com.alibaba.analytics.monitor.model.DimensionValueSet;
import com.alibaba.analytics.monitor.model.MeasureSet;
import com.alibaba.analytics.monitor.model.MeasureValueSet;
import com.taobao.atlas.update.model.UpdateInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DexPatchStats {


    public static final String ARG_DOWNLOAD = "download";
    public static final String ARG_INSTALL = "install";
    public static final String ARG_MERGE = "merge";
    public static final String ARG_RESET_BEGIN = "reset_begin";
    public static final String ARG_ACTIVE = "active";
    public static final String ARG_ARRIVE = "arrive";
    public static final String ARG_RESET_END = "reset_end";
    public static final String ARG_REBOOT = "reboot";
    public static final String ARG_REVUPDATE = "revupdate";
    public static final String ARG_TRY_PATCH = "try_patch";
    public static Context context;

    public static SharedPreferences preferences;

    /**
     * Sends an error report whose code is the given errorCode, with bundle, version and message as
     * arguments and a new Exception carrying the message.
     */
    static void reportError(String errorCode, String bundle, long dexpatchVersion,String reportDetail){
        Map<String,String> errorArgs = new HashMap<>(3);
        errorArgs.put("bundleName",bundle);
        errorArgs.put("patchVersion",String.valueOf(dexpatchVersion));
        errorArgs.put("errMsg",reportDetail);
        android.taobao.atlas.util.a.a.b.getInstance().report(errorCode, errorArgs, new Exception(reportDetail));
    }

    // returns whether this stat was already reported, and marks it as reported
    private static boolean checkAndMarkStat(boolean hotPatch,long dexpatchVersion, String toBundle, String stage,boolean success){
        // Example: a successful cold install of bundle foo at version 12 gives
        // false_foo_install_12_true. Marks persist until cleanSP, so each combination is committed
        // at most once across restarts.
        String key = hotPatch+"_"+toBundle+"_"+stage+"_"+dexpatchVersion+"_"+success;
        boolean contain = preferences.getBoolean(key,false);
        if (!contain){
            preferences.edit().putBoolean(key,true).apply();
        }
        return contain;
    }




    static {
        DimensionSet dimensionSet = DimensionSet.create()
                .addDimension("toVersion")
                .addDimension("bundleName")
                .addDimension("stage")
                .addDimension("success")
                .addDimension("patch_type")
                .addDimension("error_code")
                .addDimension("error_msg")
                .addDimension("disk_size");

        MeasureSet measureSet = MeasureSet.create()
                .addMeasure("elapsed_time")
                .addMeasure("reboot_time");
        // Registration happens once, when the class loads, before any commit from stat.
        Monitor.register("dexpatch", "efficiency",measureSet,dimensionSet);
        // getContext must already return a context; DexPatchManager.init assigns it before its
        // first call into this class.
        context = DexPatchManager.getInstance().getContext();
        preferences = context.getSharedPreferences("dexpatch",Context.MODE_PRIVATE);
    }

    /**
     * arrive stores V-T1- under time_V, replacing any earlier value. reboot appends T2 only when
     * that entry exists, giving for example 12-1000-2500 for version 12.
     */
    private static void recordTime(long dexpatchVersion ,String stage){
        if (preferences != null){
            String key = "time_"+dexpatchVersion;
            if (DexPatchStats.ARG_ARRIVE.equalsIgnoreCase(stage)){
                String value = dexpatchVersion+"-"+System.currentTimeMillis()+"-";
                preferences.edit().putString(key,value).apply();
            }else if (DexPatchStats.ARG_REBOOT.equalsIgnoreCase(stage)){
                String recordValue = preferences.getString(key,"");
                if (!TextUtils.isEmpty(recordValue)){
                    preferences.edit().putString(key,recordValue+System.currentTimeMillis()).apply();
                }
            }
        }

    }

    public static void cleanSP(){
        // Clears every key in the dexpatch file: dedup marks, install times, timing strings and
        // DexPatchManager's md5 and try count.
        preferences.edit().clear().apply();
    }


    /**
     * Commits the same stage and success for each item, hot list first, with error code 0; null
     * lists are skipped.
     */
    public static void easyStat(String stage,boolean success,List<UpdateInfo.Item> hotPatches,List<UpdateInfo.Item> coldPatches){
        if (hotPatches != null){
            for (UpdateInfo.Item item:hotPatches){
                stat(true,success,stage,item.name,0,item.dexpatchVersion);
            }
        }
        if (coldPatches != null){
            for (UpdateInfo.Item item:coldPatches){
                stat(false,success,stage,item.name,0,item.dexpatchVersion);
            }
        }

    }

    /**
     * Joins the values of all time_ entries, each followed by a semicolon. Returns an empty string
     * when preferences are absent or reading them throws.
     */
    public static String getRecordDexpatchTimeInfo(){
        String result = "";
        if(preferences != null) {
            try {
                Map<String, ?> all = preferences.getAll();
                if (all != null){
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        if (entry.getKey() != null && entry.getKey().startsWith("time_")) {
                            Object temp = entry.getValue();
                            if (temp != null) {
                                stringBuilder.append(temp.toString()).append(";");
                            }
                        }
                    }
                    result = stringBuilder.toString();
                }
            } catch (Exception e) {
                result = "";
                e.printStackTrace();
            }
        }
        return result;
    }



    /**
     * Returns early when this combination was already committed, so the timing updates below also
     * run only once per key.
     */
    public static void stat(boolean hotPatch,boolean success,String stage,String toBundle,int errorCode,long dexpatchVersion){
        if (checkAndMarkStat(hotPatch,dexpatchVersion,toBundle,stage,success)){
            return;
        }
        DimensionValueSet values = DimensionValueSet.create()
                .setValue("toVersion", String.valueOf(dexpatchVersion))
                .setValue("bundleName", toBundle)
                .setValue("stage", stage)
                .setValue("success", success?"true":"false")
                .setValue("patch_type", hotPatch?"hot":"cold")
                .setValue("error_code", String.valueOf(errorCode))
                .setValue("disk_size", "0");
        MeasureValueSet measures = MeasureValueSet.create()
                .setValue("elapsed_time", 0d)
                .setValue("reboot_time", 0d);
        // For cold patches, install stores the current time under install_time_V and reboot
        // reports now minus that time. For example, installed at 1000 ms and rebooted at 61000 ms
        // gives reboot_time 60000; with no stored time it stays 0.
        if (!hotPatch && preferences != null){
            if (ARG_INSTALL.equals(stage)){
                preferences.edit().putLong("install_time_"+dexpatchVersion,System.currentTimeMillis()).apply();
            }else if (ARG_REBOOT.equals(stage)){
                long installTime = preferences.getLong("install_time_"+dexpatchVersion,-1);
                if (installTime > 0){
                    measures.setValue("reboot_time",System.currentTimeMillis()-installTime);
                }
            }
        }
        // arrive and reboot also update the time_ string that getRecordDexpatchTimeInfo reads.
        if (DexPatchStats.ARG_ARRIVE.equalsIgnoreCase(stage) || DexPatchStats.ARG_REBOOT.equalsIgnoreCase(stage)){
            recordTime(dexpatchVersion,stage);
        }
        Monitor.Stat.commit("dexpatch", "efficiency",values,measures);
    }
}
