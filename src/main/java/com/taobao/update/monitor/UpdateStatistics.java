/*
 * Buffers update records in memory for each monitor point name and reports them through
 * reportUpdate only when commit is called for that name. add and commit share the pending map
 * under this object's lock.
 */
package com.taobao.update.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects update records per monitor point and reports them on commit.
 */
public class UpdateStatistics extends UpdateMonitor {
    private final Map<String, List<UpdateRecord>> pending = new HashMap<>();

    public synchronized void add(String mpName, boolean success, String stage, String errorCode, String errorMsg,
                                 String fromVersion, String toVersion, String url) {
        UpdateRecord record = new UpdateRecord();
        record.success = success;
        record.arg = stage;
        record.errorCode = errorCode;
        record.errorMsg = errorMsg;
        record.fromVersion = fromVersion;
        record.toVersion = toVersion;
        record.url = url;
        // The first record for a name creates its list, and later records are appended in call
        // order.
        List<UpdateRecord> records = pending.get(mpName);
        if (records == null) {
            records = new ArrayList<>();
            pending.put(mpName, records);
        }
        records.add(record);
    }

    public void commit(String mpName) {
        List<UpdateRecord> records;
        synchronized (this) {
            // Removing the list under the lock gives it to this call alone, so reporting runs
            // outside the lock and the same records are never reported twice.
            records = pending.remove(mpName);
        }
        if (records != null) {
            for (UpdateRecord record : records) {
                reportUpdate(mpName, record);
            }
        }
    }
}
