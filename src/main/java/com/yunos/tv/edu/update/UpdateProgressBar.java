/*
 * Reacts to download events by closing a held dialog when a download fails or finishes, and shows
 * a long toast with the message on failure. Progress updates are ignored. The dialog field is
 * cleared after each error or finish, so a later event does not dismiss it again.
 */
package com.yunos.tv.edu.update;

import android.app.Dialog;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.widget.Toast;

import com.taobao.update.adapter.DownloadListener;

public class UpdateProgressBar implements DownloadListener {
    private Dialog dialog;

    @Override
    public void notifyDownloadProgress(int percentage) {
	}

    private void reset() {
        dialog = null;
    }

    @Override
    public void notifyDownloadError(String msg) {
        if (dialog != null) {
            dialog.dismiss();
        }
        reset();
        Toast.makeText(RuntimeVariables.androidApplication, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifyDownloadFinish(String msg) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
        }
        reset();
    }
}
