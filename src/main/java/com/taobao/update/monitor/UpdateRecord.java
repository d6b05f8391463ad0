package com.taobao.update.monitor;

/**
 * One update event as UpdateMonitor reports it.
 */
public class UpdateRecord {
    public boolean success;
    /** The stage of the update. */
    public String arg;
    public String errorCode;
    public String errorMsg;
    public String fromVersion;
    public String toVersion;
    public String url;
    public String disk_size;
    public double elapsed_time;
}
