/*
 * Stand-in for the app's downloader library: one download job, the files to fetch and where to
 * put them. Handed to DownloadManager.download.
 */
package com.taobao.download.request;

import java.util.List;

public class DownloadRequest {
    /** The files to fetch, in order. */
    public List<DownloadItem> downloadList;

    public DownloadOptions options;
}
