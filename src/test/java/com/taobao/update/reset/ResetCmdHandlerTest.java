/*
 * Drives server commands through DataSourceManager.startUpdate, which fetches the served
 * update.json. A marker file under files/data shows whether app files are wiped, and ShadowProcess
 * shows whether the process was killed. A "ping" command first shows that exit does nothing. A
 * "reset" command is then removed from the cached answer, wipes and kills on the next
 * onBackground, and does not act again on exit.
 */
package com.taobao.update.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.taobao.atlas.runtime.RuntimeVariables;

import com.taobao.update.TestSupport;
import com.taobao.update.UpdateBuilder;
import com.taobao.update.UpdateSdk;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.local.LocalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResetCmdHandlerTest {

    @Test
    public void aResetCommandWipesTheFilesAndEndsTheAppOnceOnTheNextBackground() throws Exception {
        File server = TestSupport.startServer();
        UpdateSdk sdk = new UpdateSdk(new UpdateBuilder(TestSupport.initRuntime()));
        // Marker that only the reset wipe removes.
        File marker = TestSupport.write(RuntimeVariables.androidApplication.getFilesDir(), "data/marker", "x");

        TestSupport.write(server, "update.json", "{\"cmd\":{\"cmds\":[{\"cmd\":\"ping\"}]}}");
        DataSourceManager.getInstance().startUpdate(false, true);
        // After ping, exiting must leave both the file and the process.
        sdk.onExit();
        assertTrue(marker.exists());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        TestSupport.write(server, "update.json", "{\"cmd\":{\"cmds\":[{\"cmd\":\"reset\"}]},\"other\":{}}");
        DataSourceManager.getInstance().startUpdate(false, true);
        // The cached answer keeps everything but the cmd section, so only "other" remains.
        assertEquals("{\"other\":{}}", LocalDataStore.getInstance(RuntimeVariables.androidApplication).getSP("update_cache"));
        sdk.onBackground();
        assertFalse(marker.exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the kill record so the next check sees only a kill caused by onExit.
        ShadowProcess.clearKilledProcesses();
        sdk.onExit();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
