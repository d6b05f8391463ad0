package com.taobao.update.lightapk;

import android.os.Handler;
import android.os.HandlerThread;

import com.taobao.tao.BackgroundNotifier;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.framework.Logger;
import com.taobao.update.lightapk.install.BundleInstaller;
import com.taobao.update.utils.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Starts a one-time silent download and install of bundles, and installs queued bundle files when
 * the app goes to background. Both init and onBackground call scheduleSilentDownload, which runs
 * the silent flow once per process on its own HandlerThread after a 10 s delay. When
 * Logger.installBundleAfterDownload is false, the flow's finish callback queues each bundle path
 * and keeps the params; onBackground then installs that queue.
 */
public class LightApkService extends BaseUpdateComponent {
    /**
     * Static, so once set, no instance schedules the silent flow again in this process.
     */
    private static volatile boolean silentDownloadStarted = false;
    /**
     * The synchronized wrapper locks on the list itself, so adds from the download thread wait
     * while onBackground holds that lock.
     */
    private List<String> bundles = Collections.synchronizedList(new ArrayList<String>());
    private BundleInstallParams installParams;
    private HandlerThread handlerThread = null;
    private Handler handler;

    @Override
    public void init() {
        super.init();
        scheduleSilentDownload();
    }

    @Override
    public void onBackground() {
        BackgroundNotifier.notifyBackground();
        scheduleSilentDownload();
        // Queued bundles install on going to background, one per second; each is removed before
        // reporting, so a failed install is not retried from this list. The download thread
        // queues under the same lock.
        synchronized (bundles) {
            Iterator<String> iterator = bundles.listIterator();
            while (iterator.hasNext()) {
                String bundlePath = iterator.next();
                // installParams is set by the callback before it adds a path, so a non-empty list
                // means it is non-null.
                int result = BundleInstaller.installBundle(bundlePath, installParams.context);
                iterator.remove();
                // 40 表示安装成功
                InstallAlarm.alarm(result == 40, installParams.urlBundleMap.get(bundlePath), result, "install failed");
                try {
                    // The pause runs with the lock held, so with 3 queued bundles onBackground
                    // takes about 3 s plus install time.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void scheduleSilentDownload() {
        if (AppInfo.shouldSilentDownload() && !silentDownloadStarted) {
            silentDownloadStarted = true;
            final BundleInstallParams params = new BundleInstallParams();
            // When installBundleAfterDownload is true, no listener is set and nothing reaches the
            // background queue.
            if (!Logger.installBundleAfterDownload) {
                params.downloadBundleListener = new DownloadFinishListener() {
                    @Override
                    public void onDowloadFinish(String bundlePath, BundleInstallParams params) {
                        installParams = params;
                        LightApkService.this.bundles.add(bundlePath);
                    }
                };
            }
            handlerThread = new HandlerThread("lightApk");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // The flow starts 10000 ms after scheduling, on the lightApk thread rather than the
            // caller's.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new BundleSilentInstallFlowController().execute(params);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                    // The thread quits after this single run, even after a failure; since the flag
                    // stays true, the flow is not retried.
                    handlerThread.quit();
                }
            }, 10000);
        }
    }

    public interface DownloadFinishListener {
        void onDowloadFinish(String bundlePath, BundleInstallParams params);
    }
}
