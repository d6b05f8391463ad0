/*
 * Stand-in for the app's downloader library: callbacks of a download job. Calls come from
 * background threads, one at a time. onFinish is called exactly once per job and is the last call.
 * The stand-in never calls the two default methods; they exist because some callers implement them.
 */
package com.taobao.download.request;

public interface DownloadListener {
    /** An item failed; see DownloadManager for the error codes. */
    void onDownloadError(String url, int errorCode, String errorMsg);

    /** An item was saved to filePath (absolute). */
    void onDownloadFinish(String url, String filePath);

    /** Overall progress of the job, 0..100. */
    void onDownloadProgress(int progress);

    /** The job is over; allSuccess is true only if every item finished. */
    void onFinish(boolean allSuccess);

    default void onDownloadStateChange(String url, boolean downloading) {
    }

    default void onNetworkLimit(int type, DownloadOptions options, NetworkLimitInfo info) {
    }

    /** Details of a network restriction. Empty in the stand-in. */
    public static class NetworkLimitInfo {
    }
}
