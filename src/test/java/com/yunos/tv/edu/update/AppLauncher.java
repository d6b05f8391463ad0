package com.yunos.tv.edu.update;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host: Robolectric is Android and has created the application; the host
 * sets RuntimeVariables.androidApplication; then the app runs by itself for launch.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        RuntimeVariables.androidApplication = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
