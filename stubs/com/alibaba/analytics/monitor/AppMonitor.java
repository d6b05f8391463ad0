/*
 * Stand-in for the app's analytics library: its main entry for registering monitor points and
 * committing stats. Nothing is uploaded; everything goes to Records and the log.
 */
package com.alibaba.analytics.monitor;

import com.alibaba.analytics.monitor.model.DimensionSet;
import com.alibaba.analytics.monitor.model.DimensionValueSet;
import com.alibaba.analytics.monitor.model.MeasureSet;
import com.alibaba.analytics.monitor.model.MeasureValueSet;

public class AppMonitor {

    private static final String TAG = "AppMonitor";

    /** Registers (or re-registers) a monitor point with its measure and dimension names. */
    public static void register(String module, String monitorPoint, MeasureSet measures,
            DimensionSet dimensions) {
        Records.register(TAG, module, monitorPoint);
    }

    public static class Stat {

        /** Records one commit in Records.COMMITS; an unregistered point is logged as a warning. */
        public static void commit(String module, String monitorPoint,
                DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
            Records.commit(TAG, module, monitorPoint, dimensionValues, measureValues);
        }
    }
}
