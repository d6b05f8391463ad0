/*
 * Stand-in for the app's downloader library: one file of a download job.
 */
package com.taobao.download.request;

public class DownloadItem {
    public String url;

    /** Not checked by the stand-in; callers check it themselves after the download. */
    public String md5;

    /**
     * File name inside DownloadOptions.fileStorePath. When null or empty, the last segment of the
     * URL's path is used as it stands (not URL-decoded).
     */
    public String name;

    /** Expected size in bytes, 0 or less if unknown. Used for progress when the server sends no length. */
    public long size;

    public DownloadItem() {
    }

    public DownloadItem(String url) {
        this.url = url;
    }
}
