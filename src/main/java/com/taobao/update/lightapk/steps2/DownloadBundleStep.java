/*
 * Gives the download step a listener and request settings for bundle downloads. Each finished file
 * is either passed to the download listener carried in the shared BundleInstallParams or installed
 * here directly, and the outcome is reported through InstallAlarm. onFinish stores the overall
 * result in params.success and counts down the latch passed in by DownloadStep, which is what lets
 * the waiting side continue.
 */
package com.taobao.update.lightapk.steps2;

import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadOptions;
import com.taobao.update.lightapk.BundleInstallParams;
import com.taobao.update.lightapk.InstallAlarm;
import com.taobao.update.lightapk.install.BundleInstaller;
import com.taobao.update.lightapk.steps.DownloadStep;

import java.util.concurrent.CountDownLatch;

public class DownloadBundleStep extends DownloadStep {

    @Override
    protected DownloadListener createDownloadListener(final BundleInstallParams params, final CountDownLatch latch) {
        return new DownloadListener() {

            @Override
            public void onDownloadError(String url, int errorCode, String msg) {
                // The alarm names the bundle by looking up the failed URL in urlBundleMap.
                InstallAlarm.alarm(false, params.urlBundleMap.get(url), errorCode, msg);
            }


            @Override
            public void onDownloadFinish(String uri, String savePath) {


                // When a listener is set, installation is left to it; otherwise the file at
                // savePath is installed inline below.
                if (params.downloadBundleListener != null) {
                    // the queued file is reported under its bundle name too
                    params.urlBundleMap.put(savePath, params.urlBundleMap.get(uri));
                    params.downloadBundleListener.onDowloadFinish(savePath, params);
                } else {
                    int code = BundleInstaller.installBundle(savePath, params.context);
                    // 40 is the install result reported as success
                    InstallAlarm.alarm(code == 40, params.urlBundleMap.get(uri), code, "install failed");
                    try {
                        // Waits five seconds after each inline install, blocking the thread that
                        // delivered this callback.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                // The result is stored before countDown, so the thread released by the latch reads
                // the final value.
                params.success = success;
                latch.countDown();
            }

            @Override
            public void onDownloadProgress(int completeSize) {
            }

            public void onDownloadStateChange(String url, boolean downloading) {

            }


            public void onNetworkLimit(int code, DownloadOptions req, NetworkLimitInfo networkLimitInfo) {

            }
        };
    }

    @Override
    protected void configureRequest(DownloadOptions request) {
        request.network = 4;
        request.priority = 1;
        // Marks the request as a background download.
        request.foreground = false;
    }
}
