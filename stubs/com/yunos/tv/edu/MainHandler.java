/*
 * Stand-in for the app's base library: posts work to the main thread.
 */
package com.yunos.tv.edu;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    private static volatile Handler handler;

    /** Runs the task on the main looper after delayMs milliseconds. */
    public static void postDelayed(Runnable task, long delayMs) {
        mainHandler().postDelayed(task, delayMs);
    }

    private static Handler mainHandler() {
        Handler h = handler;
        if (h == null) {
            synchronized (MainHandler.class) {
                h = handler;
                if (h == null) {
                    h = new Handler(Looper.getMainLooper());
                    handler = h;
                }
            }
        }
        return h;
    }
}
