package com.taobao.update.adapter;

/**
 * Shows the progress and the end of an APK download to the user.
 */
public interface DownloadListener {
    void notifyDownloadProgress(int percentage);

    void notifyDownloadError(String msg);

    void notifyDownloadFinish(String msg);
}
