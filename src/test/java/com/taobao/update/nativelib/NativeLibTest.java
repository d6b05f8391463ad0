/*
 * Tests the native-library update path. Update data with a nativelib section is pushed into
 * DataSourceManager as if it came from MTOP. The test is registered as
 * UpdateManager.stUpdateListener and records each callback as a string in heard, so heard keeps
 * the order of the callbacks. Three deliveries cover a fresh download, a library already present
 * and a checksum mismatch.
 */
package com.taobao.update.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateManager;
import com.taobao.update.UpdateSdk;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.UpdateRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLibTest implements UpdateManager.NativeLibListener {
    private final List<String> heard = new ArrayList<>();

    public void onDownloadStart() {
        heard.add("start");
    }

    public void onDownloadFinish(boolean success) {
        heard.add("finish " + success);
    }

    public void onError(int errorCode) {
        heard.add("error " + errorCode);
    }

    public void onLoaded() {
        heard.add("loaded");
    }

    /**
     * Builds update data with one library entry at path lib/armeabi/libedu.so; the assertions show
     * it is saved as libedu.so under files/nativelib.
     */
    private static void deliver(String url, String md5) {
        DataSourceManager.getInstance().addUpdateInfo("{\"nativelib\":{\"libs\":[{\"url\":\"" + url + "\",\"md5\":\"" + md5
                + "\",\"path\":\"lib/armeabi/libedu.so\"}]}}", UpdateSource.MTOP_SOURCE, null);
    }

    @Test
    public void librariesAreFetchedCheckedAndLoadedOrTheErrorTold() throws Exception {
        File server = TestSupport.startServer();
        new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()).enableNativeLibUpdate(true));
        UpdateManager.stUpdateListener = this;
        File lib = TestSupport.write(server, "libedu.so", "native code");
        File dir = new File(UpdateRuntime.getContext().getFilesDir(), "nativelib");

        // fetched and checked; this host's class loader takes no library folder
        deliver(TestSupport.url("libedu.so"), TestSupport.md5(lib));
        // Download and md5 check succeed, and loading then reports error 4.
        assertEquals("[start, finish true, error 4]", heard.toString());
        assertTrue(new File(dir, "libedu.so").exists());
        // a library already there with the right md5 is kept, not fetched again
        heard.clear();
        // gone.so is never served, so any fetch would fail; hearing no start shows none was tried.
        deliver(TestSupport.url("gone.so"), TestSupport.md5(lib));
        assertEquals("[error 4]", heard.toString());

        // a file that does not match its md5 is not kept
        heard.clear();
        // md5 "0" cannot match: the download finishes false, error -4 follows, and the libedu.so
        // kept from the earlier runs is removed as well.
        deliver(TestSupport.url("libedu.so"), "0");
        assertEquals("[start, finish false, error -4]", heard.toString());
        assertFalse(new File(dir, "libedu.so").exists());
    }
}
