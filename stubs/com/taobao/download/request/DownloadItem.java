/*
 * Stand-in for the app's downloader library: one file of a download job.
 */
package com.taobao.download.request;

public class DownloadItem {
    public String url;

    /** When given, the saved file must have this md5 (hex), else the item fails with -4. */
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
