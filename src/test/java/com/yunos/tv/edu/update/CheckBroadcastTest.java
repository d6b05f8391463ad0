/*
 * Checks that the check-update broadcast starts a new update check and that its toast flag decides
 * whether a later Logger.toast is shown. A listener on the served "probe" section counts the
 * checks. start() brings the app to one finished check, so both test classes count from the same
 * baseline.
 */
package com.yunos.tv.edu.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.TestSupport;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.framework.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CheckBroadcastTest {

    /** Each check hands the server's "probe" section on once. */
    static void countChecks(final AtomicInteger checks) {
        DataSourceManager.getInstance().registerListener("probe", new UpdateListener() {
            @Override
            public void onUpdate(boolean notify, JSONObject updateInfo, String source) {
                // Only the number of calls matters; the arguments are ignored.
                checks.incrementAndGet();
            }

            @Override
            public void patchProcessListener(PatchProcessListener listener) {
            }
        });
    }

    static void start(AtomicInteger checks) throws Exception {
        File server = TestSupport.startServer();
        TestSupport.write(server, "update.json", "{\"probe\":{}}");
        countChecks(checks);
        // The application has to be set before the main looper is idled. The test relies on the
        // five simulated seconds for the first check, and the wait pins the count at exactly 1.
        RuntimeVariables.androidApplication = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitUntil(() -> checks.get() == 1);
    }

    @Test
    public void aBroadcastStartsACheckAndToastsShowOnlyWhenAsked() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        start(checks);

        // A broadcast with the toast flag true must give a second check, and after it a toast is
        // expected to show.
        RuntimeVariables.androidApplication.sendBroadcast(new Intent(EduUpdateApplication.ACTION_CHECK_UPDATE)
                .putExtra(EduUpdateApplication.BROADCAST_KEY_ISTOASK, true));
        TestSupport.waitUntil(() -> checks.get() == 2);
        Logger.toast("shown");
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("shown", ShadowToast.getTextOfLatestToast());

        // Without the extra, the flag is expected to be off: the third check still happens, but
        // the next toast must stay hidden.
        RuntimeVariables.androidApplication.sendBroadcast(new Intent(EduUpdateApplication.ACTION_CHECK_UPDATE));
        TestSupport.waitUntil(() -> checks.get() == 3);
        Logger.toast("hidden");
        // Runs queued main-looper work first, so a posted toast would be counted before the
        // assertion that the count is still 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
