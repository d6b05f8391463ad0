/*
 * Downloads the single patch file described by context.bundleUpdateData through DownloadManager
 * and blocks the calling thread until the download reports completion. It then checks the file's
 * MD5 against the expected value. Listener callbacks write results straight into the shared
 * context (success, errorCode, downloadPath), and only the latch released in onFinish lets execute
 * continue. context.downloadDir must already be set, because it becomes the store path.
 */
package com.taobao.update.bundle.processor;

import android.text.TextUtils;

import com.taobao.download.DownloadManager;
import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.download.request.DownloadRequest;
import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.utils.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DownloadVerifyProcessor implements Step<BundleUpdateContext> {
    /**
     * Returns an empty list for null data, which execute turns into error -44; otherwise it
     * returns one item carrying the URL, MD5 and size.
     */
    private List<DownloadItem> buildDownloadItems(BundleUpdateData data) {
        List<DownloadItem> items;
        if (data == null) {
            items = new ArrayList<DownloadItem>(0);
        } else {
            items = new ArrayList<DownloadItem>(1);
            DownloadItem item = new DownloadItem();
            item.url = data.getDownloadUrl();
            item.md5 = data.md5;
            item.size = data.size;
            items.add(item);
        }
        return items;
    }

    @Override
    public void execute(final BundleUpdateContext context) {
        final BundleUpdateData bundleUpdateData = context.bundleUpdateData;
        List<DownloadItem> downloadItems = buildDownloadItems(bundleUpdateData);
        if (downloadItems == null || downloadItems.isEmpty()) {
            context.success = false;
            context.errorCode = -44;
            return;
        }
        // 同步下载，等待结果
        final CountDownLatch latch = new CountDownLatch(1);
        DownloadListener downloadListener = new DownloadListener() {

            public void onDownloadStateChange(String uniqueId, boolean downloading) {

            }

            @Override
            public void onDownloadProgress(int progress) {

            }

            @Override
            public void onDownloadError(String uniqueId, int errorCode, String errorMsg) {
                // If onFinish is called later, it overwrites success with its own flag, while the
                // errorCode set here is kept.
                context.success = false;
                context.errorCode = errorCode;
            }

            @Override
            public void onDownloadFinish(String uniqueId, String path) {
                context.downloadPath = path;
            }

            @Override
            public void onFinish(boolean success) {
                context.success = success;
                latch.countDown();
            }

            public void onNetworkLimit(int limitType, DownloadOptions options, DownloadListener.NetworkLimitInfo limitInfo) {

            }
        };

        // bundleUpdateData is non-null from here on, because null data produced an empty list and
        // returned early above.
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.downloadList = downloadItems;
        DownloadOptions options = new DownloadOptions();
        downloadRequest.options = options;
        options.network = bundleUpdateData.updateStrategy == 4 ? 5 : 7;
        options.fileStorePath = context.downloadDir;
        options.callbackCondition = 0;
        options.foreground = false;
        options.priority = 20;
        options.bizId = "bundleupdate";
        DownloadManager.getInstance().download(downloadRequest, downloadListener);
        try {
            latch.await();
            // The MD5 check runs only when the download succeeded and reported a non-empty path; a
            // successful download with no path skips verification.
            if (context.success) {
                if (!TextUtils.isEmpty(context.downloadPath)) {
                    boolean md5Same = Md5Utils.isMd5Same(bundleUpdateData.md5, context.downloadPath);
                    if (!md5Same) {
                        Logger.log("check md5 file error");
                        context.success = false;
                        context.errorMsg = "md5校验失败";
                        context.errorCode = -150;
                        // A later reader of downloadPath then gets an empty string rather than the
                        // rejected file.
                        context.downloadPath = "";
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
