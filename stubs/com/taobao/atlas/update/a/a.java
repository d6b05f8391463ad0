/*
 * Stand-in for the app container's update cleaner: empties the update work folder after a
 * successful install.
 */
package com.taobao.atlas.update.a;

import android.taobao.atlas.framework.g;

import java.io.File;

public class a {
    public a() {
    }

    /** Deletes everything in the directory; the directory itself stays. */
    public static void fp(String dir) {
        if (dir == null) {
            return;
        }
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                g.deleteDirectory(child);
            }
        }
    }
}
