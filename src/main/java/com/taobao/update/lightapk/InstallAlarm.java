/*
 * Reports lightapk install results to UpdateMonitor while suppressing repeated failures. A failure
 * is sent only when the bundle's error code differs from the last one recorded, and a success
 * clears the record so the next failure is sent again.
 */
package com.taobao.update.lightapk;

import com.taobao.update.monitor.UpdateMonitor;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class InstallAlarm {
    /**
     * Resolved once when the class loads; if it is null, every report is skipped.
     */
    static UpdateMonitor monitor = ServiceLocator.getInstance(UpdateMonitor.class);
    public static Map<String, Integer> errorMap = new HashMap<>();

    public static void alarm(boolean result, String bundleName, int errorcode, String msg) {
        if (monitor == null) {
            return;
        }
        if (result) {
            monitor.commitSuccess("update", "lightapk", bundleName);
            errorMap.remove(bundleName);
        } else {
            Integer error = errorMap.get(bundleName);
            // For one bundle, failures with codes 5, 5, 7 send the first and third only.
            if (error == null || errorcode != error) {
                errorMap.put(bundleName, errorcode);
                monitor.commitFail("update",
                                                "lightapk",
                                                String.valueOf(errorcode),
                                                bundleName + "|" + msg);
                Logger.log("lightapk " + bundleName + " install failed " + errorcode + " " + msg);
            }
        }
    }
}
