/*
 * Stand-in for the app container's framework utilities: update state of this process, debug mode,
 * lookups of installed bundles and a recursive delete.
 */
package android.taobao.atlas.framework;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.taobao.atlas.runtime.RuntimeVariables;

import org.osgi.framework.Bundle;

import java.io.File;
import java.nio.file.Files;

public class g {
    /** Set by the module when it starts an update. */
    public static boolean updateHappend;

    private static volatile boolean updated;

    private g() {
    }

    /** True once an update has been installed in this process. */
    public static boolean isUpdated() {
        return updated;
    }

    /** For the container's update installer: an update has been installed in this process. */
    public static void markUpdated() {
        updated = true;
    }

    /** Whether the app is debuggable; false when there is no application. */
    public static boolean isDeubgMode() {
        Application application = RuntimeVariables.androidApplication;
        if (application == null) {
            return false;
        }
        ApplicationInfo info = application.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The stored file of the bundle when it was installed from a file, else null. The stand-in
     * keeps one install per bundle, so uniqueTag is not compared.
     */
    public static File getInstalledBundle(String name, String uniqueTag) {
        return name == null ? null : a.getInstance().getInstalledFile(name);
    }

    /** The bundle when it is already installed, else null. */
    public static Bundle restoreFromExistedBundle(String name) {
        return name == null ? null : a.getInstance().getBundle(name);
    }

    /** Deletes the file, or the directory with everything in it. */
    public static void deleteDirectory(File file) {
        if (file == null) {
            return;
        }
        // A symbolic link is removed itself; what it points to is left alone.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }
}
