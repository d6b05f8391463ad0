/*
 * Reports update outcomes to AppMonitor under the module name "update". Before each commit, a
 * monitor point is registered with eight dimensions and one elapsed_time measure, and
 * registeredKeys makes sure that happens once per point name. Registration is synchronized, so two
 * first reports arriving together still register the point only once. commitSuccess and commitFail
 * build an UpdateRecord and route it through reportUpdate; their module argument is not used.
 */
package com.taobao.update.monitor;

import android.text.TextUtils;

import com.alibaba.analytics.monitor.AppMonitor;
import com.alibaba.analytics.monitor.model.DimensionSet;
import com.alibaba.analytics.monitor.model.DimensionValueSet;
import com.alibaba.analytics.monitor.model.MeasureSet;
import com.alibaba.analytics.monitor.model.MeasureValueSet;
import com.taobao.update.utils.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class UpdateMonitor {

    /**
     * Point names already registered with AppMonitor; the Boolean is only a marker, and a missing
     * key means the point has not been registered yet.
     */
    private Map<String,Boolean> registeredKeys = new HashMap<String,Boolean>(2);
    private synchronized void registerDimensions(String mpName){
        if(registeredKeys.get(mpName) == null){
            registeredKeys.put(mpName,true);
            final DimensionSet dimensionSet = DimensionSet.create()
                    .addDimension("fromVersion")
                    .addDimension("toVersion")
                    .addDimension("stage")
                    .addDimension("success")
                    .addDimension("error_code")
                    .addDimension("error_msg")
                    .addDimension("url")
                    .addDimension("disk_size");

            AppMonitor.register("update",mpName , MeasureSet.create().addMeasure("elapsed_time"), dimensionSet);

        }
    }


    /**
     * A null record is dropped without registering or committing anything. An empty fromVersion is
     * replaced by the app's current version name, so a record with no fromVersion is reported
     * against the installed build.
     */
    protected void reportUpdate(String mpName, UpdateRecord updateRecord) {
        if(updateRecord != null) {
            registerDimensions(mpName);

            AppMonitor.Stat.commit("update", mpName,
                    DimensionValueSet.create().setValue("fromVersion", TextUtils.isEmpty(updateRecord.fromVersion) ? AppInfo.getVersionName() : updateRecord.fromVersion)
                            .setValue("toVersion",updateRecord.toVersion)
                            .setValue("stage",updateRecord.arg)
                            .setValue("success",updateRecord.success ? "true":"false")
                            .setValue("error_code",updateRecord.errorCode)
                            .setValue("error_msg",updateRecord.errorMsg)
                            .setValue("url",updateRecord.url)
                            .setValue("disk_size",updateRecord.disk_size),
                    MeasureValueSet.create().setValue("elapsed_time",updateRecord.elapsed_time)
            );
        }

    }

    /**
     * Alarm of a success; module is the reporting module, point the monitor point.
     */
    public void commitSuccess(String module, String point, String arg) {
        UpdateRecord record = new UpdateRecord();
        // Only success and stage are set; the other dimensions and elapsed_time keep whatever
        // UpdateRecord starts with.
        record.success = true;
        record.arg = arg;
        reportUpdate(point, record);
    }

    public void commitFail(String module, String point, String errorCode, String errorMsg) {
        // Carries only the error code and message; point names the monitor point the failure is
        // committed under.
        UpdateRecord record = new UpdateRecord();
        record.errorCode = errorCode;
        record.errorMsg = errorMsg;
        reportUpdate(point, record);
    }

}
