/*
 * Starts the application under Robolectric and checks what its startup builds.
 * RuntimeEnvironment's application must be an EduUpdateApplication. After the main looper runs for
 * five seconds, UpdateManager.mSdk exists, and ServiceLocator holds the app's confirm dialog,
 * hidden toast and notifying download listener. The served update.json has main, dynamic and
 * nativelib sections, and the test waits until each has shown its effect. Only then does it check
 * the native-lib error code and the one notification's text.
 */
package com.yunos.tv.edu.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.TestSupport;
import com.taobao.update.adapter.DownloadListener;
import com.taobao.update.adapter.UIConfirm;
import com.taobao.update.adapter.UIToast;
import com.taobao.update.adapter.impl.UINotify;
import com.taobao.update.framework.ServiceLocator;
import com.taobao.update.framework.UpdateRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsTheSdkAndHandsEachSectionOfTheServerAnswerOn() throws Exception {
        File server = TestSupport.startServer();
        // main names version 0.9, and both the bundle list and the library list are empty.
        TestSupport.write(server, "update.json",
                "{\"main\":{\"version\":\"0.9\"},\"dynamic\":{\"bundles\":[]},\"nativelib\":{\"libs\":[]}}");
        final List<Integer> nativeLibErrors = new ArrayList<>();
        // The static listener collects native-lib error codes into nativeLibErrors.
        com.taobao.update.UpdateManager.stUpdateListener = new NativeLibErrors(nativeLibErrors);

        RuntimeVariables.androidApplication = RuntimeEnvironment.getApplication();
        assertTrue(RuntimeVariables.androidApplication instanceof EduUpdateApplication);
        // Runs five seconds of main-looper time so tasks the startup posted get executed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNotNull(UpdateManager.mSdk);
        assertTrue(ServiceLocator.getInstance(UIConfirm.class) instanceof UpdateConfirmDialog);
        assertTrue(ServiceLocator.getInstance(UIToast.class) instanceof UpdateManager.UIToastHide);
        assertTrue(ServiceLocator.getInstance(DownloadListener.class) instanceof UINotify);
        final NotificationManager notifications = (NotificationManager)
                RuntimeVariables.androidApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for three signs together: a native-lib error, g.updateHappend true, and exactly
        // one notification.
        TestSupport.waitUntil(() -> !nativeLibErrors.isEmpty() && g.updateHappend
                && shadowOf(notifications).getAllNotifications().size() == 1);
        // nativelib: no library; dynamic: the bundle update looked at it; main: not newer, told
        assertEquals(3, (int) nativeLibErrors.get(0));
        ShadowNotification apk = shadowOf(shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("当前已是最新版本", apk.getContentText());
        // the app's log takes an error without a throwable
        UpdateRuntime.getConfig().logImpl.error("update-sdk", "no throwable");
    }

    /**
     * Keeps only the codes passed to onError, in order, in the caller's list; the other callbacks
     * do nothing.
     */
    public static class NativeLibErrors implements com.taobao.update.UpdateManager.NativeLibListener {
        private final List<Integer> errors;

        public NativeLibErrors(List<Integer> errors) {
            this.errors = errors;
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadFinish(boolean success) {
        }

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }

        @Override
        public void onLoaded() {
        }
    }
}
