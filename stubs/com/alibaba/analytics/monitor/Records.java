/*
 * Stand-in for the app's analytics library: where its two entries (AppMonitor and Monitor) keep
 * what they are given instead of uploading it, and log it.
 */
package com.alibaba.analytics.monitor;

import android.util.Log;

import com.alibaba.analytics.monitor.model.DimensionValueSet;
import com.alibaba.analytics.monitor.model.MeasureValueSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Records {

    /**
     * Every commit, oldest first: "module", "point", each dimension value and each measure value
     * (as text) under its name.
     */
    public static final List<Map<String, String>> COMMITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final Set<String> REGISTERED = Collections.synchronizedSet(new HashSet<String>());

    static void register(String tag, String module, String point) {
        REGISTERED.add(module + "/" + point);
        Log.d(tag, "register " + module + "/" + point);
    }

    static void commit(String tag, String module, String point, DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("module", module);
        record.put("point", point);
        record.putAll(dimensionValues.getMap());
        for (Map.Entry<String, Double> entry : measureValues.getMap().entrySet()) {
            record.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        COMMITS.add(record);
        if (!REGISTERED.contains(module + "/" + point)) {
            Log.w(tag, "commit to unregistered point " + module + "/" + point);
        }
        Log.d(tag, "commit " + record);
    }
}
