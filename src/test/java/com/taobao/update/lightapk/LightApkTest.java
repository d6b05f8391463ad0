/*
 * Tests the on-demand bundle install flow and its download dialog against a local test HTTP
 * server. The bundle listing is a JSON file on that server whose path is published through the
 * container.bundleinfo system property. It holds two real bundles from the test resources plus
 * entries built to reach each failure path. Each controller's execute returns a finished
 * BundleInstallParams whose success flag, error code and message the tests check, while a callback
 * collects progress values in the shared progress list. The dialog test renders through
 * Robolectric and intercepts Canvas calls to inspect the drawn progress line.
 */
package com.taobao.update.lightapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.taobao.atlas.framework.a;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.update.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightApkTest {
    /**
     * Collects each progress value the install callback reports; the dialog test reuses it to
     * record button clicks, 1 for positive and 0 for negative.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Directory served by the test HTTP server; a file written here becomes reachable through
     * TestSupport.url with its name.
     */
    private File server;

    /** Serves the two test bundles and lists them (com.edu.a needs com.edu.b) plus the given entries ("@/" the server). */
    static File serveBundles(String... more) throws Exception {
        File server = TestSupport.startServer();
        TestSupport.initRuntime();
        // Starts online so the install flow's network check passes; the failures test switches it
        // off at the end to get -22.
        TestSupport.online(true);
        // REPLACE_EXISTING lets a later test copy the same two resource APKs over the files an
        // earlier test left.
        for (String apk : new String[] {"com.edu.a.apk", "com.edu.b.apk"}) {
            Files.copy(LightApkTest.class.getResourceAsStream("/" + apk), new File(server, apk).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // com.edu.a lists com.edu.b as its dependency, so installing a also has to install b.
        StringBuilder bundles = new StringBuilder("{\"name\":\"com.edu.a\",\"url\":\"" + TestSupport.url("com.edu.a.apk")
                + "\",\"dependency\":[\"com.edu.b\"]},{\"name\":\"com.edu.b\",\"url\":\"" + TestSupport.url("com.edu.b.apk") + "\"}");
        // Each extra entry is appended as one more JSON object, with "@/" turned into the server
        // base URL: "@/big.apk" becomes TestSupport.url("") followed by big.apk.
        for (String entry : more) {
            bundles.append(',').append(entry.replace("@/", TestSupport.url("")));
        }
        File listing = TestSupport.write(server, "bundleinfo.json", "{\"bundles\":[" + bundles + "]}");
        // The install code finds the listing through this property; the failures test clears it to
        // make every lookup fail with -61.
        System.setProperty("container.bundleinfo", listing.getPath());
        return server;
    }

    /**
     * With url null the object has no url key, as for com.edu.nourl; otherwise the url gets the
     * "@/" prefix, so entry("com.edu.c", "none.apk") gives
     * {"name":"com.edu.c","url":"@/none.apk"}.
     */
    private static String entry(String name, String url) {
        return "{\"name\":\"" + name + "\"" + (url == null ? "" : ",\"url\":\"@/" + url + "\"") + "}";
    }

    @Before
    public void setUp() throws Exception {
        // Each extra bundle hits one case: c points to none.apk, which is never written; d points
        // to text.apk, filled later with plain text; big is for the cancel test; e depends on
        // nourl, which has no url; f serves the real b APK with md5 "0", which cannot match; g
        // depends on a name missing from the listing.
        server = serveBundles(entry("com.edu.c", "none.apk"), entry("com.edu.d", "text.apk"), entry("com.edu.big", "big.apk"),
                "{\"name\":\"com.edu.e\",\"dependency\":[\"com.edu.nourl\"],\"url\":\"x\"}", entry("com.edu.nourl", null),
                "{\"name\":\"com.edu.f\",\"url\":\"@/com.edu.b.apk\",\"md5\":\"0\"}",
                "{\"name\":\"com.edu.g\",\"dependency\":[\"com.edu.unlisted\"],\"url\":\"x\"}");
    }

    @Test
    public void aBundleIsInstalledWithItsDependenciesAndPresentOnesAreSkipped() {
        // progress::add receives every percentage; the last one reported must be 100.
        BundleInstallParams params = new BundleInstallFlowController().execute("com.edu.a", progress::add);
        assertTrue(params.success);
        assertNotNull(a.getInstance().getBundle("com.edu.a"));
        assertNotNull(a.getInstance().getBundle("com.edu.b"));
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // Both bundles are already installed, so the list run succeeds with nothing left in its
        // bundles list.
        params = new BundleListInstallFlowController().execute(Arrays.asList("com.edu.a", "com.edu.b"), progress::add);
        assertTrue(params.success);
        assertTrue(params.bundles.isEmpty());
    }

    @Test
    public void failuresGiveTheirCodesAndMessages() throws Exception {
        // Written here rather than in setUp, so only this test downloads a file that is not an APK
        // for com.edu.d.
        TestSupport.write(server, "text.apk", "not an apk");
        BundleInstallParams params = new BundleInstallFlowController().execute("com.edu.c", null);
        // none.apk was never written, so the server answers 404 and the code is -2.
        assertEquals(-2 + " HTTP status 404", params.errorCode + " " + params.errorMsg);
        params = new BundleInstallFlowController().execute("com.edu.f", null);
        // The checksum check fails with -4, and the bundle must not be registered afterwards.
        assertEquals(-4 + " md5 mismatch", params.errorCode + " " + params.errorMsg);
        assertEquals(null, a.getInstance().getBundle("com.edu.f"));
        params = new BundleInstallFlowController().execute("com.edu.d", null);
        // The download works but installing the text file fails with -42.
        assertEquals(-42 + " 模块安装失败", params.errorCode + " " + params.errorMsg);
        params = new BundleInstallFlowController().execute("com.edu.e", null);
        // e and g both give -63: e's dependency has no url and g's dependency is not in the
        // listing.
        assertEquals(-63 + " 模块信息查找失败", params.errorCode + " " + params.errorMsg);
        params = new BundleInstallFlowController().execute("com.edu.g", null);
        assertEquals(-63, params.errorCode);
        // A name that is not listed at all gives -61, the same code as when the listing property
        // is gone.
        params = new BundleInstallFlowController().execute("com.edu.unlisted", null);
        assertEquals(-61, params.errorCode);
        System.clearProperty("container.bundleinfo");
        params = new BundleInstallFlowController().execute("com.edu.a", null);
        assertEquals(-61 + " 模块信息查找失败", params.errorCode + " " + params.errorMsg);
        // Offline, the list controller stops with -22 before any download.
        TestSupport.online(false);
        params = new BundleListInstallFlowController().execute(Arrays.asList("com.edu.a"), null);
        assertEquals(-22 + " 网络连接不通畅", params.errorCode + " " + params.errorMsg);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // 4 << 20 is 4,194,304 zero bytes; the progress callback cancels the same controller
        // mid-download, and the run must end with -3.
        Files.write(new File(server, "big.apk").toPath(), new byte[4 << 20]);
        final BundleInstallFlowController controller = new BundleInstallFlowController();
        BundleInstallParams params = controller.execute("com.edu.big", p -> controller.cancel());
        assertEquals(-3, params.errorCode);
    }

    @Test
    public void theDownloadDialogShowsItsTextsButtonsAndProgress() {
        // A set-up Robolectric activity gives the dialog a window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BundleDownloadDialog dialog = new BundleDownloadDialog(activity);
        dialog.setTitle("模块");
        dialog.setSubTitle("2 MB");
        dialog.setBody("下载吗？");
        dialog.setPositiveButtonText("下载");
        dialog.setNegativeButtonText("取消");
        dialog.setOnPositiveClicked(v -> progress.add(1));
        dialog.setOnNegativeClicked(v -> progress.add(0));
        dialog.show();
        // The shown dialog is fetched through ShadowDialog so its views can be looked up by id;
        // position is the positive button.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("模块 2 MB 下载吗？ 下载 取消", text(shown, R.id.title) + " " + text(shown, R.id.sub_title) + " "
                + text(shown, R.id.body) + " " + text(shown, R.id.position) + " " + text(shown, R.id.negative));
        // Each click runs its listener, so progress records 1 and then 0.
        shown.findViewById(R.id.position).performClick();
        shown.findViewById(R.id.negative).performClick();
        assertEquals("[1, 0]", progress.toString());

        // startDownload switches to the downloading state: negative button gone, positive text
        // "请稍后", body invisible, and the container's second child, the progress line, visible.
        dialog.startDownload();
        assertEquals(View.GONE, shown.findViewById(R.id.negative).getVisibility());
        assertEquals("请稍后", text(shown, R.id.position));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.body).getVisibility());
        View line = ((FrameLayout) shown.findViewById(R.id.fl_body_container)).getChildAt(1);
        assertEquals(View.VISIBLE, line.getVisibility());
        dialog.publishProgress(42);
        final List<String> drawn = new ArrayList<>();
        // Gives the line a 300 by 30 size before drawing, since a view that was never laid out has
        // zero width.
        line.layout(0, 0, 300, 30);
        // This Canvas records calls instead of drawing: each text with whether its paint is
        // rgb(255, 69, 0), and each line as startX-stopX with whether its paint is rgb(196, 196,
        // 196).
        line.draw(new Canvas(Bitmap.createBitmap(300, 30, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " " + (paint.getColor() == Color.rgb(255, 69, 0)));
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                drawn.add((int) startX + "-" + (int) stopX + " " + (paint.getColor() == Color.rgb(196, 196, 196)));
            }
        });
        // At 42 percent three calls are expected: the text "42%" in the orange-red paint, and as
        // the second call a line starting at x 0 whose paint is not the gray one.
        assertEquals(3, drawn.size());
        assertTrue(drawn.contains("42% true"));
        assertTrue(drawn.get(1).startsWith("0-") && drawn.get(1).endsWith("false"));
    }

    /**
     * Casts to TextView, which also covers the dialog's buttons, since Button extends TextView.
     */
    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
