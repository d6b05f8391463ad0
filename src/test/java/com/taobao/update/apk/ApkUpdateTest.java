/*
 * Robolectric tests drive the APK update path from start to finish. A JSON answer naming a
 * version, an md5 and a package URL is handed to DataSourceManager from a worker thread. Meanwhile
 * the main thread pumps the looper and clicks the positive button of any alert dialog it finds.
 * Results are read from the text of notification 1101, the next started activity, the APK cache
 * and the latest toast. The SDK is built once per JVM behind a static flag, while the server, the
 * runtime config and the UI services are set up again before every test.
 */
package com.taobao.update.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;

import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateConfig;
import com.taobao.update.UpdateManager;
import com.taobao.update.UpdateSdk;
import com.taobao.update.adapter.impl.UINotify;
import com.taobao.update.apk.cache.ApkCacheManager;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.ServiceLocator;
import com.yunos.tv.edu.update.AppStartTest;
import com.yunos.tv.edu.update.UpdateConfirmDialog;
import com.yunos.tv.edu.update.UpdateProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * Static, so the SDK is built only once for the whole class even though setUp runs before
     * every test method.
     */
    private static boolean sdkBuilt;
    /**
     * Holds the title and message of each dialog that deliver confirmed, in order; tests compare
     * its size to count how many installs were asked for.
     */
    private final List<String> asked = new ArrayList<>();
    private File server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        UpdateConfig config = TestSupport.initRuntime();
        // Makes the flow ask for confirmation before installing; deliver answers that dialog by
        // clicking its positive button.
        config.popDialogBeforeInstall = true;
        c.getInstance();
        Robolectric.buildActivity(Activity.class).setup();
        // Both services are registered again before every test, so the "notify" that the
        // progress-bar test replaces does not carry over.
        ServiceLocator.registerInstance("UIConfirm", new UpdateConfirmDialog());
        ServiceLocator.registerInstance("notify", new UINotify());
        if (!sdkBuilt) {
            new UpdateSdk(new UpdateBuilder(config).enableApkUpdate().enableNativeLibUpdate(true));
            sdkBuilt = true;
        }
    }

    /**
     * The package URL always points at app.apk, so what gets fetched is whatever the test last
     * wrote there, and the md5 given here may or may not match it.
     */
    private static String answer(String version, String md5) {
        return "{\"main\":{\"version\":\"" + version + "\",\"md5\":\"" + md5 + "\",\"info\":\"新功能\",\"packageUrl\":\""
                + TestSupport.url("app.apk") + "\"}}";
    }

    /** Hands the answer on from a worker thread, as a check does, while the main thread shows the UI and confirms. */
    private void deliver(final String answer) throws Exception {
        // The answer is added off the main thread, so the loop below can keep running main-looper
        // tasks and answering dialogs while the worker waits.
        Thread worker = new Thread(() -> DataSourceManager.getInstance().addUpdateInfo(answer, UpdateSource.MTOP_SOURCE, null));
        worker.start();
        // Each pass runs pending main-thread work, confirms any showing dialog, then waits at most
        // 10 ms for the worker; the loop ends only once the worker has finished.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                asked.add(shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
                // The idle after the click lets the button's callback run before the next join.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(10);
        }
        // A last idle flushes work posted just before the worker ended, such as the final
        // notification update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notified() {
        NotificationManager manager = (NotificationManager) RuntimeVariables.androidApplication
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the content text of notification id 1101 from the shadow NotificationManager;
        // String.valueOf turns a null text into "null".
        return String.valueOf(shadowOf(shadowOf(manager).getNotification(1101)).getContentText());
    }

    @Test
    public void aNewerApkIsFetchedCheckedConfirmedAndInstalledOrTheUserIsTold() throws Exception {
        File apk = TestSupport.write(server, "app.apk", "apk 1.1");
        // The digest is taken of "apk 1.1" and goes stale once the served file is rewritten below.
        String md5 = TestSupport.md5(apk);

        // First pass: download, md5 match, the finished notification, one confirmation and an
        // install intent.
        deliver(answer("1.1", md5));
        assertEquals("下载完成", notified());
        assertEquals("[安装 新功能]", asked.toString());
        Intent install = shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity();
        File cached = ApkCacheManager.instance.getApkFile("1.1");
        // The install intent views the cached copy of version 1.1 with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW + " " + cached.getPath() + " application/vnd.android.package-archive",
                install.getAction() + " " + install.getData().getPath() + " " + install.getType());

        // the kept file is used again; once cleared it is fetched, and the served file no longer matches
        TestSupport.write(server, "app.apk", "apk 1.2");
        deliver(answer("1.1", md5));
        assertEquals("下载完成", notified());
        // A second confirmation is recorded even though the served file changed, since the cached
        // copy is installed.
        assertEquals(2, asked.size());
        // Drains the second install intent so that the final null check only sees intents from the
        // last delivery.
        shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity();
        ApkCacheManager.instance.clear("1.1");
        assertTrue(!cached.exists());
        // After clearing, "apk 1.2" is downloaded; its digest differs from that of "apk 1.1", so
        // the failure text appears and no dialog is added.
        deliver(answer("1.1", md5));
        assertEquals("下载失败", notified());

        // Version 1.0.0 is not newer than the app, so the up-to-date text appears, the dialog
        // count stays at 2 and no activity is started.
        deliver(answer("1.0.0", md5));
        assertEquals("当前已是最新版本", notified());
        assertEquals(2, asked.size());
        assertNull(shadowOf(RuntimeVariables.androidApplication).getNextStartedActivity());
    }

    @Test
    public void theAppsProgressBarToastsAFailedDownloadAndTheRestOfTheAnswerGoesOn() throws Exception {
        // Replaces the notification adapter with the progress bar, which reports the failed
        // download as a toast.
        ServiceLocator.registerInstance("notify", new UpdateProgressBar());
        final List<Integer> libErrors = new ArrayList<>();
        // Collects the native-lib error codes that reach the update listener.
        UpdateManager.stUpdateListener = new AppStartTest.NativeLibErrors(libErrors);
        // An md5 of "0" cannot match the served file, so the main APK download fails.
        String answer = answer("1.2", "0");
        // Drops the answer's closing brace and appends a "nativelib" section, so one answer
        // carries both the failing APK and a lib entry.
        deliver(answer.substring(0, answer.length() - 1) + ",\"nativelib\":{\"libs\":[{\"url\":\"" + TestSupport.url("none.so")
                + "\",\"md5\":\"0\",\"path\":\"lib/armeabi/libedu.so\"}]}}");
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // The lib section is still processed after the APK failure, and it reports exactly one
        // code, -2.
        assertEquals("[-2]", libErrors.toString());
    }
}
