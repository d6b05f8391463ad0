/*
 * Stand-in for the app container's baseline info: the installed cold dex patch versions by bundle
 * name, kept in memory for this process.
 */
package android.taobao.atlas.versionInfo;

import java.util.HashMap;
import java.util.Map;

public class BaselineInfoManager {
    private static final BaselineInfoManager INSTANCE = new BaselineInfoManager();

    private final Map<String, Long> dexPatchVersions = new HashMap<String, Long>();

    private BaselineInfoManager() {
    }

    public static BaselineInfoManager instance() {
        return INSTANCE;
    }

    /** A copy of the installed cold dex patch versions by bundle name. */
    public synchronized Map<String, Long> getDexPatchBundles() {
        return new HashMap<String, Long>(dexPatchVersions);
    }

    /** The installed cold dex patch version of the bundle, or -1 when none. */
    public synchronized long getDexPatchBundleVersion(String bundle) {
        Long version = dexPatchVersions.get(bundle);
        return version == null ? -1 : version;
    }

    /** For the container's dex patch installer: records an installed cold patch version. */
    public synchronized void saveDexPatchVersion(String bundle, long version) {
        dexPatchVersions.put(bundle, version);
    }
}
