/*
 * Stand-in for the host app's "app went to background" broadcast. Nothing listens here, so it
 * only logs.
 */
package com.taobao.tao;

import android.util.Log;

public class BackgroundNotifier {

    private static final String TAG = "BackgroundNotifier";

    public static void notifyBackground() {
        Log.i(TAG, "app went to background");
    }
}
