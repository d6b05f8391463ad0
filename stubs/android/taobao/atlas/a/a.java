/*
 * Stand-in for the app container's hot patch manager: the installed hot patch versions by bundle
 * name, kept in memory for this process, and the listener told when a hot patch becomes active.
 */
package android.taobao.atlas.a;

import java.util.HashMap;
import java.util.Map;

public class a {
    private static final a INSTANCE = new a();

    /** Told when a hot patch is active. */
    public interface a_2 {
        void onPatchActivated(String bundleName, String baseVersion, long patchVersion);
    }

    private final Map<String, Long> patchVersions = new HashMap<String, Long>();

    private volatile a_2 listener;

    private a() {
    }

    public static a getInstance() {
        return INSTANCE;
    }

    /** A copy of the installed hot patch versions by bundle name. */
    public synchronized Map<String, Long> getAllInstallPatch() {
        return new HashMap<String, Long>(patchVersions);
    }

    public void setPatchListener(a_2 listener) {
        this.listener = listener;
    }

    /**
     * For the container's dex patch installer: records an installed hot patch and, as it is active
     * at once, calls the listener with (bundleName, baseVersion, patchVersion).
     */
    public void installPatch(String bundleName, String baseVersion, long patchVersion) {
        synchronized (this) {
            patchVersions.put(bundleName, patchVersion);
        }
        a_2 current = listener;
        if (current != null) {
            current.onPatchActivated(bundleName, baseVersion, patchVersion);
        }
    }
}
