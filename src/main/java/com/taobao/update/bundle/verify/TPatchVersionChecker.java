/*
 * Rejects a patch file whose name-encoded version differs from the installed app's versionName; it
 * then clears the data source cache, sets error -45 and returns false. Any other file goes on to
 * the next checker. The version is taken from the URL-decoded file name after trimming 6 leading
 * and 7 trailing characters and splitting the rest on @.
 */
package com.taobao.update.bundle.verify;

import android.content.pm.PackageInfo;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.util.i;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.datasource.DataSourceManager;

import java.io.File;
import java.net.URLDecoder;

public class TPatchVersionChecker implements FileChecker {

    private FileChecker next;
    public TPatchVersionChecker(FileChecker next){
        this.next = next;
    }

    @Override
    public boolean checkFile(File file, BundleUpdateContext ctx) {
        String fileName = URLDecoder.decode(file.getName());
        // strip the fixed prefix and suffix, leaving name@version
        String nameAndVersion = fileName.substring(6,fileName.length()-7);
        if(!TextUtils.isEmpty(nameAndVersion)){
            String[] parts = nameAndVersion.split("@");
            // Names without exactly one @ skip the version test and go straight to the next
            // checker.
            if(parts.length == 2){
                String tpatchVersion = parts[1];
                PackageInfo packageInfo = i.getPackageInfo(RuntimeVariables.androidApplication);
                if(!packageInfo.versionName.equals(tpatchVersion)) {
                    DataSourceManager.getInstance().clearCache();
                    Log.e("PatchMergeProcessor","tpatch mismatch");
                    ctx.success = false;
                    ctx.errorCode = -45;
                    ctx.errorMsg  = "tpatch mismatch";
                    return false;
                }
            }
        }
        // A null next ends the chain with success.
        return next == null || next.checkFile(file,ctx);
    }
}
