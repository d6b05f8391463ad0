/*
 * Stand-in for the app container's bundle framework: keeps in memory the bundles installed so far,
 * by location (the bundle name), and tells the registered listeners of changes. A bundle installed
 * from a file gets a copy in <filesDir>/storage/<name>/bundle.zip, as callers delete the source.
 * Bundle objects are Proxy instances answering getLocation() and getSymbolicName() with the name.
 */
package android.taobao.atlas.framework;

import android.app.Activity;
import android.app.Dialog;
import android.taobao.atlas.bundleInfo.BundleListing;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.util.Log;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a {
    private static final String TAG = "AppContainer";

    private static final a INSTANCE = new a();

    /** Makes the dialog the container shows to remind the user (set in RuntimeVariables.sReminder). */
    public interface b {
        Dialog createReminderDialog(Activity activity, String message);
    }

    private final Map<String, Bundle> bundles = new HashMap<String, Bundle>();

    /** The stored copy of each bundle installed from a file. */
    private final Map<String, File> files = new HashMap<String, File>();

    private final List<BundleListener> listeners = new CopyOnWriteArrayList<BundleListener>();

    private a() {
    }

    public static a getInstance() {
        return INSTANCE;
    }

    /** The installed bundle with this location (name), or null. */
    public synchronized Bundle getBundle(String location) {
        return bundles.get(location);
    }

    /**
     * Installs the bundle file under this location, replacing an earlier install of it. Fires
     * INSTALLED to the listeners, or UPDATED when the location was installed before.
     */
    public Bundle installBundle(String location, File file) throws BundleException {
        if (location == null || location.isEmpty()) {
            throw new BundleException("no bundle location");
        }
        if (file == null || !file.isFile()) {
            throw new BundleException("bundle file missing: " + file);
        }
        Bundle bundle;
        boolean replaced;
        synchronized (this) {
            File stored = new File(RuntimeVariables.androidApplication.getFilesDir(), "storage/" + location + "/bundle.zip");
            try {
                stored.getParentFile().mkdirs();
                Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new BundleException("cannot store bundle " + location + ": " + e.getMessage(), e);
            }
            replaced = bundles.containsKey(location);
            bundle = record(location);
            files.put(location, stored);
        }
        fireBundleEvent(new BundleEvent(replaced ? BundleEvent.UPDATED : BundleEvent.INSTALLED, bundle));
        return bundle;
    }

    /**
     * Installs an internal bundle (shipped with the app, so without a file) together with the
     * dependencies the bundle listing gives for it, dependencies first. Bundles already installed
     * are left as they are. A name missing from the listing is installed alone.
     */
    public void installBundleWithDependency(String name) {
        if (name == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        BundleListing.a info = android.taobao.atlas.bundleInfo.b.instance().getBundleInfo(name);
        if (info != null) {
            names.addAll(info.getTotalDependency());
        }
        names.add(name);
        for (String each : names) {
            Bundle bundle;
            synchronized (this) {
                if (bundles.containsKey(each)) {
                    continue;
                }
                bundle = record(each);
            }
            fireBundleEvent(new BundleEvent(BundleEvent.INSTALLED, bundle));
        }
    }

    public void addBundleListener(BundleListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * For the container's other parts: tells the listeners that the bundle with this location
     * changed (type is a BundleEvent type or a container-specific one, e.g. 10087 for "patched
     * bundle loaded"). The bundle need not be installed in this framework (e.g. the main dex).
     */
    public void fireBundleEvent(int type, String location) {
        Bundle bundle;
        synchronized (this) {
            bundle = bundles.get(location);
        }
        fireBundleEvent(new BundleEvent(type, bundle != null ? bundle : newBundle(location)));
    }

    /** The stored file of an installed bundle, or null (not installed, or internal). */
    synchronized File getInstalledFile(String location) {
        return files.get(location);
    }

    private void fireBundleEvent(BundleEvent event) {
        for (BundleListener listener : listeners) {
            try {
                listener.bundleChanged(event);
            } catch (RuntimeException e) {
                Log.e(TAG, "bundle listener failed", e);
            }
        }
    }

    private Bundle record(String location) {
        Bundle bundle = bundles.get(location);
        if (bundle == null) {
            bundle = newBundle(location);
            bundles.put(location, bundle);
        }
        return bundle;
    }

    /** A bundle answering getLocation() and getSymbolicName() with its name; others give null, 0 or false. */
    private static Bundle newBundle(final String name) {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getLocation":
                            case "getSymbolicName":
                                return name;
                            case "toString":
                                return "Bundle[" + name + "]";
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                Class<?> type = method.getReturnType();
                                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                        }
                    }
                });
    }
}
