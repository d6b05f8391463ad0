/*
 * Stand-in for the app container's dex patch installer. A patch file is a zip; an item is present
 * in it when some entry's name is "lib" + the item's name with '.' replaced by '_', alone or
 * followed by '/', '\\' or '.' (e.g. "libcom_x_y/classes.dex", "libcom_taobao_maindex.so").
 * Cold patches are recorded in BaselineInfoManager and announced to the bundle framework's
 * listeners with event type 10087 (patched bundle loaded); hot patches are recorded in the hot
 * patch manager, which tells its listener.
 */
package com.taobao.atlas.update;

import android.taobao.atlas.versionInfo.BaselineInfoManager;

import com.taobao.atlas.update.model.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class b {
    /** The type of the bundle event fired when a cold patched bundle is loaded. */
    private static final int PATCHED_BUNDLE_LOADED = 10087;

    private b() {
    }

    /** The cold patch items whose dexpatchVersion is not installed yet. */
    public static List<UpdateInfo.Item> P(List<UpdateInfo.Item> cold) {
        List<UpdateInfo.Item> result = new ArrayList<UpdateInfo.Item>();
        if (cold != null) {
            for (UpdateInfo.Item item : cold) {
                if (BaselineInfoManager.instance().getDexPatchBundleVersion(item.name) != item.dexpatchVersion) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The hot patch items whose dexpatchVersion is not installed yet. */
    public static List<UpdateInfo.Item> O(List<UpdateInfo.Item> hot) {
        List<UpdateInfo.Item> result = new ArrayList<UpdateInfo.Item>();
        if (hot != null) {
            for (UpdateInfo.Item item : hot) {
                Long installed = android.taobao.atlas.a.a.getInstance().getAllInstallPatch().get(item.name);
                if (installed == null || installed != item.dexpatchVersion) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Installs the cold patches of info.updateBundles from the patch file. */
    public static void a(UpdateInfo info, File patchFile, a_2.a callback) throws Exception {
        if (info == null) {
            throw new IllegalArgumentException("no update info");
        }
        List<String> entries = entryNames(patchFile);
        List<UpdateInfo.Item> installed = new ArrayList<UpdateInfo.Item>();
        if (info.updateBundles != null) {
            for (UpdateInfo.Item item : info.updateBundles) {
                boolean present = contains(entries, item.name);
                String error = present ? null : "no entry for " + item.name + " in patch";
                if (callback != null) {
                    callback.merge(present, item.name, item.dexpatchVersion, error);
                }
                if (present) {
                    BaselineInfoManager.instance().saveDexPatchVersion(item.name, item.dexpatchVersion);
                    installed.add(item);
                }
                if (callback != null) {
                    callback.install(present, item.name, item.dexpatchVersion, error);
                }
            }
        }
        for (UpdateInfo.Item item : installed) {
            android.taobao.atlas.framework.a.getInstance().fireBundleEvent(PATCHED_BUNDLE_LOADED, item.name);
        }
    }

    /** Installs the hot patches from the patch file; each is active at once. */
    public static void a(String baseVersion, List<UpdateInfo.Item> hotPatches, File patchFile, a_2.a callback)
            throws Exception {
        List<String> entries = entryNames(patchFile);
        if (hotPatches == null) {
            return;
        }
        for (UpdateInfo.Item item : hotPatches) {
            boolean present = contains(entries, item.name);
            if (callback != null) {
                callback.install(present, item.name, item.dexpatchVersion,
                        present ? null : "no entry for " + item.name + " in patch");
            }
            if (present) {
                android.taobao.atlas.a.a.getInstance().installPatch(item.name, baseVersion, item.dexpatchVersion);
            }
        }
    }

    /** The entry names of the zip; throws when the file is not a readable zip. */
    private static List<String> entryNames(File patchFile) throws IOException {
        if (patchFile == null) {
            throw new IOException("no patch file");
        }
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(patchFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
        } finally {
            zip.close();
        }
        return names;
    }

    private static boolean contains(List<String> entries, String bundleName) {
        if (bundleName == null) {
            return false;
        }
        String prefix = "lib" + bundleName.replace('.', '_');
        for (String entry : entries) {
            if (isEntryOf(entry, prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the entry belongs to the bundle whose entries start with this prefix (also used by the tpatch merger). */
    public static boolean isEntryOf(String entry, String prefix) {
        if (!entry.startsWith(prefix)) {
            return false;
        }
        if (entry.length() == prefix.length()) {
            return true;
        }
        char next = entry.charAt(prefix.length());
        return next == '/' || next == '\\' || next == '.';
    }
}
