/*
 * Runs the download step and then loads the libraries only if the task succeeded. A failed
 * download reports the task's errorCode to the global update listener.
 */
package com.taobao.update.nativelib;

import com.taobao.update.UpdateManager;
import com.taobao.update.UpdateTask;

public class NativeLibInstaller {
    public void excute(UpdateTask task) {
        new NativeLibDownloader().excute(task);

        if (!task.success) {
            if (UpdateManager.stUpdateListener != null) {
                UpdateManager.stUpdateListener.onError(task.errorCode);
            }
        } else {
            new NativeLibLoader().excute(task);
        }
    }
}
