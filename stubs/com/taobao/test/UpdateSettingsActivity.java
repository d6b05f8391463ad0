/*
 * Stand-in for the host app's update test settings screen; the module only uses its app restart.
 */
package com.taobao.test;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.util.Log;

public class UpdateSettingsActivity extends Activity {

    private static final String TAG = "UpdateSettingsActivity";

    /**
     * Restarts the app: starts its launch activity in a new, cleared task (when the app and a
     * launch intent are known), then kills this process. The flag is not used; every caller
     * passes false.
     */
    public static void restartApp(boolean flag) {
        Application app = RuntimeVariables.androidApplication;
        Intent launch = app == null
                ? null : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.i(TAG, "restartApp: starting " + launch.getComponent() + " and killing process "
                    + android.os.Process.myPid());
            app.startActivity(launch);
        } else {
            Log.w(TAG, "restartApp: no launch intent (app "
                    + (app == null ? "unknown" : app.getPackageName())
                    + "); killing process " + android.os.Process.myPid());
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
