/*
 * Listens to the cmd data source and, when a received command asks for a reset, defers it until
 * the app goes to the background or exits. At that point it deletes the app's files directory,
 * kills child processes and then its own process. The resetPending flag is the only state linking
 * the update callback to the lifecycle callbacks.
 */
package com.taobao.update.reset;

import android.os.Process;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.framework.BaseUpdateComponent;
import com.taobao.update.utils.AppInfo;

public class ResetCmdHandler extends BaseUpdateComponent implements UpdateListener {

    private boolean resetPending = false;

    public ResetCmdHandler() {
        DataSourceManager.getInstance().registerListener("cmd", this);
    }

    @Override
    public void onUpdate(boolean notify, JSONObject updateData, String dataSourceName) {
        // The cmd update info is invalidated before parsing, even if parsing then fails.
        DataSourceManager.getInstance().invalidUpdateInfo("cmd");
        try {
            JSONArray cmdArrays = updateData.getJSONArray("cmds");
            for (Object cmdObj : cmdArrays) {
                JSONObject cmd = (JSONObject) cmdObj;
                // Matches when any field value of the command equals "reset", whatever its key; a
                // missing cmds array or a non-object entry lands in the catch below with the flag
                // unchanged.
                if (cmd.containsValue("reset")) {
                    resetPending = true;
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void patchProcessListener(UpdateListener.PatchProcessListener processListener) {

    }

    @Override
    public boolean doUpdate(JSONObject updateData, boolean withUI, String dataSourceName) {
        return false;
    }

    @Override
    public void onBackground() {
        resetAppData();
    }

    @Override
    public void onExit() {
        resetAppData();
    }

    private void resetAppData() {
        if (resetPending) {
            // Cleared first, so a later background or exit call does nothing.
            resetPending = false;
            g.deleteDirectory(RuntimeVariables.androidApplication.getFilesDir());
            c.getInstance().clearActivityStack();
            AppInfo.killChildProcesses(RuntimeVariables.androidApplication);
            Process.killProcess(Process.myPid());
        }
    }

}
