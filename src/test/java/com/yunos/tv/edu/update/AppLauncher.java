package com.yunos.tv.edu.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeVariables.androidApplication
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
