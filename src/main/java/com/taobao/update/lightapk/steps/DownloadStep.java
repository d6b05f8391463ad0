/*
 * Downloads the listed bundle archives into a lightapk folder under the app's files directory and
 * blocks the calling thread until the download manager reports completion. download builds one
 * item for each bundle that needs fetching, checks free space, submits a single request, and waits
 * on a latch that only onFinish releases. The listener writes success, error details and
 * saved-file paths into the shared params, which InstallStep then reads. cancel uses the id kept
 * from the last submission.
 */
package com.taobao.update.lightapk.steps;

import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.bundleInfo.b;
import android.taobao.atlas.framework.a;
import android.taobao.atlas.framework.g;
import android.util.Pair;

import com.taobao.download.DownloadManager;
import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.download.request.DownloadRequest;
import com.taobao.update.framework.Step;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.lightapk.BundleInstallFlowController.ProgressListener;
import com.taobao.update.lightapk.BundleInstallParams;
import com.taobao.update.lightapk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 下载Bundle安装包的步骤类。
 */
public class DownloadStep implements Step<BundleInstallParams> {

    /**
     * Holds the id returned by the last submitted request. cancel ignores values of 0 or below, so
     * it does nothing before the first download.
     */
    int id = 0;

    private ProgressListener progressListener;

    /**
     * 下载所需的最小存储空间（MB）
     */
    public static int MinDiskFreeSize = 50;

    /**
     * 获取最小存储空间的大小（字节）
     */
    private int getMinFreeSizeBytes() {
        // The default of 50 gives 50 * 1024 * 1024 = 52,428,800 bytes. The int product stays in
        // range only while MinDiskFreeSize is at most 2047.
        return MinDiskFreeSize * 1024 * 1024;
    }

    /**
     * 创建下载项
     */
    protected List<DownloadItem> createDownloadItems(List<String> bundles) {
        BundleListing bundleListing = b.instance().getBundleInfo();
        List<DownloadItem> downloadItems = new ArrayList<DownloadItem>();

        for (String bName : bundles) {
            BundleListing.a bundleInfo = bundleListing.getBundles().get(bName);
            // A bundle is skipped when either of the first two lookups returns non-null, when the
            // listing has no entry for it, or when the entry is internal. InstallStep handles
            // internal bundles separately.
            if (null == g.restoreFromExistedBundle(bName) && null == a.getInstance().getBundle(bName)
                    && null != bundleInfo && !bundleInfo.isInternal()) {
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.url = bundleInfo.getUrl();
                // A package name such as com.x.y becomes the file name com_x_y.so.
                downloadItem.name = bundleInfo.getPkgName().replace(".", "_") + ".so";
                downloadItem.md5 = bundleInfo.getMd5();
                downloadItem.size = bundleInfo.getSize();
                downloadItems.add(downloadItem);
            }
        }
        return downloadItems;
    }

    /**
     * 创建下载监听器
     */
    protected DownloadListener createDownloadListener(final BundleInstallParams params, final CountDownLatch countDownLatch) {
        return new DownloadListener() {
            @Override
            public void onNetworkLimit(int i, DownloadOptions downloadOptions, NetworkLimitInfo networkLimitInfo) {
            }

            @Override
            public void onDownloadProgress(int downloadProgress) {
                if (null != progressListener) {
                    progressListener.onProgress(downloadProgress);
                }
            }

            @Override
            public void onDownloadFinish(String url, String filePath) {
                // Keyed by URL. InstallStep looks entries up by item.url and installs the pair's
                // first element, the saved file.
                params.updateBundles.put(url, new Pair<String, String>(filePath, url));
            }

            @Override
            public void onDownloadError(String itemId, int errorCode, String errorMessage) {
                params.success = false;
                params.errorCode = errorCode;
                params.errorMsg = errorMessage;
            }

            @Override
            public void onDownloadStateChange(String url, boolean downloading) {
            }

            @Override
            public void onFinish(boolean isSuccess) {
                if (null != progressListener) {
                    progressListener.onProgress(100);
                }
                // Overwrites success unconditionally, including a false set earlier by
                // onDownloadError. errorCode and errorMsg are left as they were.
                params.success = isSuccess;
                // This is the only countDown, so download() stays blocked until this callback
                // arrives.
                countDownLatch.countDown();
            }
        };
    }

    /**
     * 下载bundle包，等待下载结束
     */
    protected void download(BundleInstallParams params) {
        List<String> bundles = params.bundles;
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        File downloadDir = new File(params.context.getFilesDir().toString(), File.separator + "lightapk" + File.separator);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        params.downloadDir = downloadDir.getAbsolutePath();
        params.downloadItems = createDownloadItems(bundles);
        // Items are created before the space check, so params.downloadItems is set even when the
        // download is refused with -21. The check uses only the fixed minimum, not the items'
        // sizes.
        if (!AppInfo.hasEnoughSpace(downloadDir.getAbsolutePath(), getMinFreeSizeBytes())) {
            params.success = false;
            params.errorCode = -21;
            params.errorMsg = AppInfo.getString(R.string.update_no_sdcard_space);
        } else {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.downloadList = params.downloadItems;
            DownloadOptions optionSetting = new DownloadOptions();
            optionSetting.fileStorePath = params.downloadDir;
            optionSetting.bizId = "lightapk";
            // A subclass can override configureRequest to change the options after the store path
            // and business id are set and before the request is submitted.
            configureRequest(optionSetting);
            downloadRequest.options = optionSetting;
            id = DownloadManager.getInstance().download(downloadRequest, createDownloadListener(params, countDownLatch));
            try {
                // An interruption is only printed, and the step returns with whatever the listener
                // has written so far.
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 配置下载选项
     */
    protected void configureRequest(DownloadOptions optionSetting) {
        optionSetting.network = 7;
        optionSetting.callbackCondition = 0;
        optionSetting.foreground = true;
        optionSetting.priority = 20;
    }

    /**
     * 取消正在执行的下载任务
     */
    public void cancel() {
        if (id > 0) {
            DownloadManager.getInstance().cancel(id);
        }
    }

    @Override
    public void execute(BundleInstallParams params) {
        download(params);
    }


    /**
     * 设置进度监听器
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
