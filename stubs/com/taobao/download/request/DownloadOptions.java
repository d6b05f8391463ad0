/*
 * Stand-in for the app's downloader library: settings of a download job. The stand-in uses only
 * fileStorePath; the other fields exist because callers set them, and are ignored.
 */
package com.taobao.download.request;

public class DownloadOptions {
    public int network;
    /** Folder the files are written to; created if missing. */
    public String fileStorePath;
    public int callbackCondition;
    public boolean foreground;
    public int priority;
    public String bizId;
}
