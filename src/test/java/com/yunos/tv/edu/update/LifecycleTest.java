/*
 * Drives the update manager through background, foreground and exit. It asserts the bundle
 * updater's foreground flag at each step, a new check on coming to the foreground, and the delayed
 * process kill on exit after a bundle update.
 */
package com.yunos.tv.edu.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.taobao.update.TestSupport;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.framework.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void backgroundForegroundAndExitReachTheComponents() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        // Reuses the broadcast test's setup, so the check count starts at 1 here.
        CheckBroadcastTest.start(checks);

        UpdateManager.onBackground();
        assertFalse(BundleUpdateManager.foreground);
        UpdateManager.onForeground(false);
        assertTrue(BundleUpdateManager.foreground);
        TestSupport.waitUntil(() -> checks.get() == 2);

        // after an installed bundle update, exit ends the app once delayedKillAppTime (2 s) is over
        Logger.sBundleUpdateSuccess = true;
        UpdateManager.onExit();
        assertFalse(BundleUpdateManager.foreground);
        // Idling 1900 ms and then 200 ms more brackets the 2 s delay: the process must still be
        // alive just before it and killed just after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
