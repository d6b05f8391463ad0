/*
 * Checks that building UpdateSdk registers one object in ServiceLocator as both UpdateStatistics
 * and UpdateMonitor, and that install alarms reach the analytics records. Records.COMMITS gathers
 * each commit as a map of fields. The commits helper keeps the commits whose "point" matches and
 * takes one field from each, in commit order.
 */
package com.taobao.update.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.analytics.monitor.Records;
import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.lightapk.InstallAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateMonitorTest {

    private static List<String> commits(String point, String key) {
        List<String> values = new ArrayList<>();
        // Iterates under the list's own lock so a commit appended meanwhile cannot break the loop.
        synchronized (Records.COMMITS) {
            for (Map<String, String> commit : Records.COMMITS) {
                if (point.equals(commit.get("point"))) {
                    values.add(commit.get(key));
                }
            }
        }
        return values;
    }

    @Test
    public void statisticsAndAlarmsReachTheAnalyticsThroughTheOneRegisteredMonitor() {
        new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()));
        UpdateStatistics statistics = ServiceLocator.getInstance(UpdateStatistics.class);
        assertSame(statistics, ServiceLocator.getInstance(UpdateMonitor.class));

        // a failure is reported once per bundle and code; a success clears it
        InstallAlarm.alarm(false, "com.b", -42, "bad");
        // Trace: the first -42 commits, this repeat is dropped, -43 commits, the success commits
        // with no error_code (null) and clears the record, so the next -43 commits again: four
        // commits in all.
        InstallAlarm.alarm(false, "com.b", -42, "bad");
        InstallAlarm.alarm(false, "com.b", -43, "bad");
        InstallAlarm.alarm(true, "com.b", 40, "");
        InstallAlarm.alarm(false, "com.b", -43, "bad");
        assertEquals("[false, false, true, false]", commits("lightapk", "success").toString());
        assertEquals("[-42, -43, null, -43]", commits("lightapk", "error_code").toString());
    }
}
