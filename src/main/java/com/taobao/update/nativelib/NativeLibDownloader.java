/*
 * Gets a task's native libraries onto disk before they are loaded. Files already in the task's
 * download directory are md5-checked, then reused or deleted. The missing ones go to the download
 * manager as one batch, and the calling thread blocks on a latch until the onFinish callback
 * fires. All results are written onto the task (success, errorCode, errorMsg and each info's
 * localFile), and callers read them after excute returns.
 */
package com.taobao.update.nativelib;

import com.taobao.download.DownloadManager;
import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.download.request.DownloadRequest;
import com.taobao.update.UpdateManager;
import com.taobao.update.UpdateTask;
import com.taobao.update.framework.Logger;
import com.taobao.update.utils.Md5Utils;
import com.taobao.update.model.NativeLibInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NativeLibDownloader {

    /**
     * Builds one download item for each lib whose localFile was not set by matchLocalFiles or no
     * longer exists. A null input gives an empty list, never null.
     */
    private List<DownloadItem> toDownloadItems(List<NativeLibInfo> libInfos) {
        List<DownloadItem> items;
        if (libInfos == null) {
            items = new ArrayList<>(0);
        } else {
            items = new ArrayList<>(libInfos.size());
            for (NativeLibInfo info : libInfos) {
                if (info.localFile == null || !info.localFile.exists()) { //本地没有库文件，则需要下载
                    DownloadItem item = new DownloadItem();
                    item.url = info.url;
                    item.md5 = info.md5;
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * 匹配本地的so文件，删除md5不符的so，且设置localfile
     */
    private void matchLocalFiles(UpdateTask task) {
        // listFiles returns null when the directory is missing or unreadable; the loop below then
        // breaks at once and leaves every localFile unset.
        File downloadDir = new File(task.downLoadPath);
        File[] files = downloadDir.listFiles();

        for (NativeLibInfo info : task.libInfos) {
            if (files == null || files.length == 0) {
                break;
            }
            for (File file : files) {
                // A file matches when its name occurs anywhere inside the lib's path, so one file
                // can match several libs. A file that fails the md5 check is deleted so that it
                // will be downloaded again.
                if (info.path.contains(file.getName())) {
                    if (Md5Utils.isMd5Same(info.md5, file.getAbsolutePath())) {
                        info.localFile = file;
                    } else {
                        file.delete();
                    }
                }
            }

        }
    }

    public void excute(final UpdateTask task) {
        final CountDownLatch counter;

        matchLocalFiles(task);


        final List<DownloadItem> itemList = toDownloadItems(task.libInfos);
        // With nothing to download, the task counts as successful with code -44, and the global
        // update listener is not told about any download.
        if (itemList == null || itemList.size() <= 0) {
            task.success = true;
            task.errorCode = -44;
            return;
        } else {
            // A count of one fits because onFinish is expected once for the whole batch, not once
            // per item.
            counter = new CountDownLatch(1);
        }
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadProgress(int percent) {
            }

            public void onDownloadStateChange(String url, boolean started) {

            }

            @Override
            public void onDownloadError(String url, int errorCode, String errorMsg) {
                // An error only records state here; onFinish later overwrites success with its own
                // flag.
                task.success = false;
                task.errorCode = errorCode;
            }

            @Override
            public void onDownloadFinish(String url, String path) {
                // Maps a finished url back to every info with that url, and sets localFile only if
                // the reported path exists on disk.
                for (NativeLibInfo info : task.libInfos) {
                    if (info.url.equals(url) && new File(path).exists()) {
                        info.localFile = new File(path);
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                task.success = success;
                counter.countDown();
            }

            public void onNetworkLimit(int size, DownloadOptions opt, DownloadListener.NetworkLimitInfo networkLimitInfo) {

            }
        };
        DownloadRequest request = new DownloadRequest();
        request.downloadList = itemList;

        DownloadOptions opt = new DownloadOptions();
        opt.network = 7;
        opt.fileStorePath = task.downLoadPath;
        opt.callbackCondition = 0;
        opt.foreground = false;
        request.options = opt;
        opt.priority = 20;
        opt.bizId = "nativeLibDownload";

        if (UpdateManager.stUpdateListener != null) {
            UpdateManager.stUpdateListener.onDownloadStart();
        }
        DownloadManager.getInstance().download(request, listener);
        try {
            // Blocks the caller until onFinish counts the latch down; if onFinish is never called,
            // excute does not return.
            counter.await();

            if (UpdateManager.stUpdateListener != null) {
                UpdateManager.stUpdateListener.onDownloadFinish(task.success);
            }

            if (task.success) {
                File file = new File(task.downLoadPath);

                // Checks the md5 of every lib again after the download, including those reused
                // from disk. Any mismatch turns the task into a failure with code -150.
                if (file.listFiles() != null) {
                    for (NativeLibInfo info : task.libInfos) {
                        if (!Md5Utils.isMd5Same(info.md5, info.localFile.getAbsolutePath())) {
                            Logger.log("check md5 file error");
                            task.success = false;
                            task.errorMsg = "md5校验失败";
                            task.errorCode = -150;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // An interruption or any error after the download starts is only printed; the task
            // keeps whatever fields were already set.
            e.printStackTrace();
        }
    }
}
