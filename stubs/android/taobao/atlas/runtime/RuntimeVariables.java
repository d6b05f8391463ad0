/*
 * Stand-in for the app container that hosts this module: the runtime's shared variables. The host
 * sets androidApplication before the module runs; the module sets sReminder.
 */
package android.taobao.atlas.runtime;

import android.app.Application;
import android.taobao.atlas.framework.a;

public class RuntimeVariables {
    public static Application androidApplication;

    public static a.b sReminder;
}
