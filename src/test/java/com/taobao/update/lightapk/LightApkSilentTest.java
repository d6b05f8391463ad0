/*
 * Tests silent light-APK bundle downloads. Bundles served through LightApkTest.serveBundles are
 * fetched after startup with the priority bundle first, and they are installed once the app goes
 * to background. Running BundleSilentInstallFlowController directly installs each bundle as soon
 * as it arrives. installed() reads the lightapk commit records in order: the stage for a success,
 * the error message for a failure.
 */
package com.taobao.update.lightapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.taobao.atlas.framework.a;

import com.alibaba.analytics.monitor.Records;
import com.taobao.tao.LightApkConfig;
import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.framework.UpdateRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LightApkSilentTest {

    private static List<String> installed() {
        List<String> bundles = new ArrayList<>();
        synchronized (Records.COMMITS) {
            for (Map<String, String> commit : Records.COMMITS) {
                if ("lightapk".equals(commit.get("point"))) {
                    // For example a failed record gives "com.edu.e|md5 mismatch", while a
                    // successful one gives its stage, such as "com.edu.b".
                    bundles.add("true".equals(commit.get("success")) ? commit.get("stage") : commit.get("error_msg"));
                }
            }
        }
        return bundles;
    }

    @Test
    public void bundlesAreFetchedSilentlyPriorityFirstAndInstalledInTheBackgroundOrAtOnce() throws Exception {
        // Naming com.edu.b as the priority bundle puts it ahead of com.edu.a among the installs.
        System.setProperty("lightapk.priority.bundles", "com.edu.b");
        File server = LightApkTest.serveBundles("{\"name\":\"com.edu.c\",\"url\":\"@/com.edu.a.apk\"}",
                "{\"name\":\"com.edu.e\",\"url\":\"@/e.apk\",\"md5\":\"0\"}");
        // The com.edu.e entry carries md5 "0", so this content cannot match it and its download
        // fails.
        TestSupport.write(server, "e.apk", "does not match its md5");
        a.getInstance().installBundle("com.edu.c", File.createTempFile("present", ".so"));
        UpdateSdk sdk = new UpdateSdk(new UpdateBuilder(UpdateRuntime.getConfig()).enableLightApk(new LightApkConfig()));

        // Advances the main looper's clock by ten seconds so that delayed startup work posted
        // there runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final File dir = new File(UpdateRuntime.getContext().getFilesDir(), "lightapk");
        // Downloads run on their own threads, so the test polls for the file in the lightapk dir
        // instead of assuming it is already there.
        TestSupport.waitUntil(() -> new File(dir, "com_edu_a.so").exists());
        // each downloaded file is queued before the download's thread ends
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("download-")));
        // Going to background installs what has been queued; the failed com.edu.e is recorded
        // first, then b and a.
        sdk.onBackground();
        assertEquals("[com.edu.e|md5 mismatch, com.edu.b, com.edu.a]", installed().toString());
        assertNotNull(a.getInstance().getBundle("com.edu.a"));
        assertEquals(null, a.getInstance().getBundle("com.edu.e"));

        // without a finish listener each bundle is installed as soon as it is downloaded
        LightApkTest.serveBundles("{\"name\":\"com.edu.d\",\"url\":\"@/com.edu.b.apk\"}");
        // The run uses fresh params, and com.edu.d is recorded right after the earlier three.
        new BundleSilentInstallFlowController().execute(new BundleInstallParams());
        assertEquals("[com.edu.e|md5 mismatch, com.edu.b, com.edu.a, com.edu.d]", installed().toString());
    }
}
