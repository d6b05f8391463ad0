/*
 * Stand-in for the app container's update description: where to work, the versions, and the
 * bundles to update. Plain public fields so that it can be bound from JSON by field name.
 */
package com.taobao.atlas.update.model;

import java.io.File;
import java.util.List;

public class UpdateInfo {
    public File workDir;
    public String baseVersion;
    public String updateVersion;
    public List<Item> updateBundles;
    public boolean lowDisk;
    public boolean dexPatch;

    /** One bundle of an update or dex patch. */
    public static class Item {
        public String name;
        public String unitTag;
        public String srcUnitTag;
        public boolean isMainDex;
        public boolean reset;
        public boolean inherit;
        public boolean resetHotPatch;
        public long dexpatchVersion;
        /** 1 cold dex patch, 2 hot patch. */
        public int patchType;
        public List<String> dependency;
    }
}
