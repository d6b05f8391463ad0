/*
 * Stand-in for the app container's bundle info manager. Its source is a setting: the JSON file
 * whose path is in the system property "container.bundleinfo". The file is read again on each
 * getBundleInfo() call, so a changed file is seen; there is no listing when the property is unset
 * or the file is missing, unreadable or not valid JSON. Format:
 *
 * {"bundles":[{"name":"com.x.y","pkgName":"com.x.y","url":"http://...","md5":"...","size":123,
 *              "internal":false,"unique_tag":"t1","dependency":["com.x.dep"]}]}
 *
 * Only "name" is required; "pkgName" defaults to the name, "size" to 0, "internal" to false, the
 * others to null or empty. getTotalDependency() of an entry is the transitive closure of
 * "dependency" through the listing, dependencies first, without the bundle itself (a dependency
 * missing from the listing is kept, but has no dependencies of its own; cycles are cut).
 */
package android.taobao.atlas.bundleInfo;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class b {
    private static final String TAG = "AppContainer";

    private static final String LISTING_PROPERTY = "container.bundleinfo";

    private static final b INSTANCE = new b();

    private b() {
    }

    public static b instance() {
        return INSTANCE;
    }

    /** The listing read from the file now, or null when there is none. */
    public BundleListing getBundleInfo() {
        String path = System.getProperty(LISTING_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            try {
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read bundle listing " + path, e);
            return null;
        }
    }

    /** The listing's entry for this bundle, or null. */
    public BundleListing.a getBundleInfo(String name) {
        BundleListing listing = getBundleInfo();
        return listing == null ? null : listing.getBundles().get(name);
    }

    /** Whether the listing has this bundle as internal (shipped with the app). */
    public boolean isInternalBundle(String name) {
        BundleListing.a info = getBundleInfo(name);
        return info != null && info.isInternal();
    }

    private static BundleListing parse(JsonObject root) {
        BundleListing listing = new BundleListing();
        Map<String, List<String>> direct = new HashMap<String, List<String>>();
        JsonArray array = root.has("bundles") && root.get("bundles").isJsonArray()
                ? root.getAsJsonArray("bundles") : new JsonArray();
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            BundleListing.a info = new BundleListing.a();
            info.name = string(o, "name");
            if (info.name == null) {
                throw new IllegalArgumentException("bundle without name: " + o);
            }
            info.pkgName = string(o, "pkgName");
            if (info.pkgName == null) {
                info.pkgName = info.name;
            }
            info.url = string(o, "url");
            info.md5 = string(o, "md5");
            info.size = has(o, "size") ? o.get("size").getAsLong() : 0L;
            info.internal = has(o, "internal") && o.get("internal").getAsBoolean();
            info.uniqueTag = string(o, "unique_tag");
            List<String> deps = new ArrayList<String>();
            if (has(o, "dependency")) {
                for (JsonElement dep : o.getAsJsonArray("dependency")) {
                    deps.add(dep.getAsString());
                }
            }
            direct.put(info.name, deps);
            listing.getBundles().put(info.name, info);
        }
        for (BundleListing.a info : listing.getBundles().values()) {
            Set<String> closure = new LinkedHashSet<String>();
            Set<String> visiting = new HashSet<String>();
            visiting.add(info.name);
            for (String dep : direct.get(info.name)) {
                visit(dep, direct, visiting, closure);
            }
            closure.remove(info.name);
            info.totalDependency = new ArrayList<String>(closure);
        }
        return listing;
    }

    private static void visit(String name, Map<String, List<String>> direct, Set<String> visiting,
                              Set<String> closure) {
        if (closure.contains(name) || !visiting.add(name)) {
            return;
        }
        List<String> deps = direct.get(name);
        if (deps != null) {
            for (String dep : deps) {
                visit(dep, direct, visiting, closure);
            }
        }
        visiting.remove(name);
        closure.add(name);
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String string(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }
}
