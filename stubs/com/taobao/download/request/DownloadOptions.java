/*
 * Stand-in for the app's downloader library: settings of a download job. The stand-in uses only
 * fileStorePath; the other fields exist because callers set them, and are ignored.
 */
package com.taobao.download.request;

public class DownloadOptions {
    /** Allowed network types. Ignored by the stand-in. */
    public int network;

    /** Folder the files are written to; created if missing. */
    public String fileStorePath;

    /** When callbacks are delivered. Ignored by the stand-in. */
    public int callbackCondition;

    /** Whether the download is user-visible. Ignored by the stand-in. */
    public boolean foreground;

    /** Scheduling priority. Ignored by the stand-in. */
    public int priority;

    /** Name of the calling business. Ignored by the stand-in. */
    public String bizId;
}
