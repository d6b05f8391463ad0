/*
 * Stand-in for the app container's error reporter: reports go to android.util.Log.
 */
package android.taobao.atlas.util.a.a;

import android.util.Log;

import java.util.Map;

public class b {
    private static final String TAG = "AppContainer";

    private static final b INSTANCE = new b();

    private b() {
    }

    public static b getInstance() {
        return INSTANCE;
    }

    public void report(String code, Map<String, String> args, Throwable error) {
        Log.e(TAG, "report " + code + " " + args, error);
    }
}
