package com.yunos.tv.edu.update;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;

import com.taobao.update.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host: Robolectric is Android and has created the application; the host
 * sets RuntimeVariables.androidApplication, starts the container's activity tracking and puts the
 * device on Wi-Fi; then the app runs by itself for launch.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        RuntimeVariables.androidApplication = RuntimeEnvironment.getApplication();
        // the container tracks the app's activities from its start
        c.getInstance();
        // a TV box is on Wi-Fi, not mobile data
        TestSupport.online(true);
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
