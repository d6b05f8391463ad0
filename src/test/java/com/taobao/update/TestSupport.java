package com.taobao.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.framework.UpdateRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;
import server.UpdateServer;

/**
 * What the tests share: the stand-in update server over a new folder, the host's start of the
 * module, files and waiting.
 */
public final class TestSupport {

    /** Runs the update server over a new folder and points the SDK's server setting at it. */
    public static File startServer() throws IOException {
        File root = Files.createTempDirectory("server").toFile();
        int port = new UpdateServer(root).start(0);
        System.setProperty("update.server", "http://localhost:" + port);
        return root;
    }

    /** Sends requests for other hosts (the QA hooks' fixed URLs) to the update server, as their proxy. */
    public static void proxyToServer() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("update.server").replaceAll(".*:", ""));
    }

    public static String url(String path) {
        return System.getProperty("update.server") + "/" + path;
    }

    /** Puts the device on Wi-Fi, as a TV box is, or offline. */
    public static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeVariables.androidApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** What the host does before the module runs, and the SDK runtime with a plain config. */
    public static UpdateConfig initRuntime() {
        RuntimeVariables.androidApplication = RuntimeEnvironment.getApplication();
        UpdateConfig config = new UpdateConfig();
        UpdateRuntime.init(RuntimeVariables.androidApplication, config);
        return config;
    }

    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A zip holding the named entries, each with its name as content. */
    public static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** The key and certificate of a test keystore (app.p12 signs like the app, other.p12 does not). */
    private static KeyStore.PrivateKeyEntry key(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(TestSupport.class.getResourceAsStream("/" + keystore), "secret".toCharArray());
        return (KeyStore.PrivateKeyEntry) store.getEntry("patch", new KeyStore.PasswordProtection("secret".toCharArray()));
    }

    /** Makes the app signed with the keystore's certificate, as Android reports it. */
    public static void signApp(String keystore) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(key(keystore).getCertificate().getEncoded())};
    }

    /** A zip of the named entries signed with the keystore's key. */
    public static File signedZip(File file, String keystore, String... entries) throws Exception {
        File unsigned = zip(new File(file.getPath() + ".unsigned"), entries);
        try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(file)) {
            new JarSigner.Builder(key(keystore)).build().sign(zip, out);
        }
        return file;
    }

    public static String md5(File file) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new java.math.BigInteger(1, digest));
    }

    /** The "dynamic" answer for a tpatch on the server, updating the app to 1.0.1. */
    public static String dynamicAnswer(File tpatch, String md5, String... bundles) {
        StringBuilder items = new StringBuilder();
        for (String bundle : bundles) {
            items.append(items.length() == 0 ? "" : ",").append("{\"name\":\"").append(bundle).append("\",\"unitTag\":\"t\"}");
        }
        return "{\"dynamic\":{\"bundles\":[{\"patchUrl\":\"" + url(tpatch.getName()) + "\",\"md5\":\"" + md5
                + "\",\"size\":" + tpatch.length() + ",\"version\":\"1.0.1\",\"updateBundles\":[" + items + "]}]}}";
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
