/*
 * Picks the directory where a bundle update will be downloaded and stores its absolute path in
 * context.downloadDir. It first tries a bundleupdate folder under the app's internal files
 * directory. If that folder lacks room for the patch plus a fixed margin, it falls back to
 * app-specific external storage. When no usable location remains, it marks the context failed with
 * code -21 and a localized message.
 */
package com.taobao.update.bundle.processor;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.util.Log;

import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.bundle.R;
import com.taobao.update.framework.Step;
import com.taobao.update.utils.AppInfo;

import java.io.File;

public class DiskCheckProcessor implements Step<BundleUpdateContext> {

    private String TAG = "DiskCheckProcessor";

    @Override
    public void execute(BundleUpdateContext context) {
        File dir = new File(context.context.getFilesDir().toString(), File.separator + "bundleupdate" + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 在补丁大小之外预留60M空间
        long requiredSpace = context.bundleUpdateData.size + 60 * 1024 * 1024L;
        // The test is strictly greater: with a 10 MB patch, requiredSpace is 10485760 + 62914560 =
        // 73400320 bytes, and exactly that much free space still counts as not enough.
        boolean innerStorageEnough = (dir.getUsableSpace() > requiredSpace);
        if (!innerStorageEnough) {
            Log.e(TAG, "low disk");
            dir = null;
            File[] externalFileDirs = ContextCompat.getExternalFilesDirs(RuntimeVariables.androidApplication, "bundleupdate");

            if (externalFileDirs != null && externalFileDirs.length > 0) {
                // 取最后一个已挂载且剩余空间足够的外部存储
                for (File externalFile : externalFileDirs) {
                    if (externalFile != null && EnvironmentCompat.getStorageState(externalFile).equals(Environment.MEDIA_MOUNTED)
                            && externalFile.getUsableSpace() > requiredSpace) {
                        // A null dir after the loop means no mounted external volume had enough
                        // room.
                        dir = externalFile;
                    }
                }
                if (null != dir &&!dir.exists()){
                    dir.mkdirs();
                }
            }
            // 如果不存在或者是不可写, 报提示
            if (dir == null || !dir.exists() || !dir.canWrite()) {
                context.success = false;
                context.errorCode = -21;
                context.errorMsg = AppInfo.getString(R.string.update_no_sdcard_space);
                return;
            }
        }
        // Reached with the internal dir when it had room, or with the chosen external dir
        // otherwise.
        context.downloadDir = dir.getAbsolutePath();
    }
}
