/*
 * Stand-in for the app container's tpatch merger. A tpatch is a zip whose entries for a bundle
 * start with "lib" + the bundle name with '.' replaced by '_', followed by '/', '\\' or '.'
 * (e.g. "libcom_x_y/classes.dex", or "libcom_taobao_maindex.so" for the main dex). For each
 * updated bundle that is not inherited, merge() copies its entries into a new zip
 * <workDir>/<name>.so and puts name -> (path of that file, unitTag) into bbE.
 */
package com.taobao.atlas.update.a;

import android.util.Pair;

import com.taobao.atlas.dexmerge.d;
import com.taobao.atlas.update.model.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class c {
    /** Merged bundles: name -> (path of the merged file, unitTag). */
    public Map<String, Pair<String, String>> bbE = new HashMap<String, Pair<String, String>>();

    private final UpdateInfo info;

    private final File tpatch;

    private final d callback;

    public c(UpdateInfo info, File tpatch, d callback) {
        this.info = info;
        this.tpatch = tpatch;
        this.callback = callback;
    }

    /** Throws when the tpatch is not a readable zip or lacks an updated bundle. */
    public void merge() throws Exception {
        if (info == null || info.workDir == null) {
            throw new IllegalArgumentException("no update info or work dir");
        }
        if (tpatch == null) {
            throw new IOException("no tpatch file");
        }
        ZipFile zip = new ZipFile(tpatch);
        try {
            if (info.updateBundles == null) {
                return;
            }
            for (UpdateInfo.Item item : info.updateBundles) {
                if (item.inherit) {
                    continue;
                }
                String prefix = "lib" + item.name.replace('.', '_');
                List<ZipEntry> entries = new ArrayList<ZipEntry>();
                Enumeration<? extends ZipEntry> all = zip.entries();
                while (all.hasMoreElements()) {
                    ZipEntry entry = all.nextElement();
                    if (com.taobao.atlas.update.b.isEntryOf(entry.getName(), prefix)) {
                        entries.add(entry);
                    }
                }
                if (entries.isEmpty()) {
                    if (callback != null) {
                        callback.onMergeResult(false, item.name);
                    }
                    throw new Exception("tpatch has no entry for bundle " + item.name);
                }
                File out = new File(info.workDir, item.name + ".so");
                copyEntries(zip, entries, out);
                if (callback != null) {
                    callback.onMergeResult(true, item.name);
                }
                bbE.put(item.name, new Pair<String, String>(out.getAbsolutePath(), item.unitTag));
            }
        } finally {
            zip.close();
        }
    }

    private static void copyEntries(ZipFile zip, List<ZipEntry> entries, File out) throws IOException {
        File dir = out.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
        try {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry : entries) {
                zos.putNextEntry(new ZipEntry(entry.getName()));
                if (!entry.isDirectory()) {
                    InputStream in = zip.getInputStream(entry);
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            zos.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
    }
}
