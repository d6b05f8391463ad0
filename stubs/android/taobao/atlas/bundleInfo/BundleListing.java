/*
 * Stand-in for the app container's bundle listing: the bundles the app knows of, by name, with
 * their download data and dependencies. Filled by the bundle info manager (class b here) from its
 * listing file.
 */
package android.taobao.atlas.bundleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BundleListing {
    private final Map<String, a> bundles = new LinkedHashMap<String, a>();

    /** Bundle name to its entry. */
    public Map<String, a> getBundles() {
        return bundles;
    }

    /** One bundle of the listing. */
    public static class a {
        String name;
        String pkgName;
        String url;
        String md5;
        long size;
        boolean internal;
        String uniqueTag;
        List<String> totalDependency = new ArrayList<String>();

        /** Every bundle this one depends on, directly or not, dependencies first; not itself. */
        public List<String> getTotalDependency() {
            return totalDependency;
        }

        public String getUrl() {
            return url;
        }

        public boolean isInternal() {
            return internal;
        }

        public String getPkgName() {
            return pkgName;
        }

        public String getMd5() {
            return md5;
        }

        public long getSize() {
            return size;
        }

        public String getUnique_tag() {
            return uniqueTag;
        }
    }
}
