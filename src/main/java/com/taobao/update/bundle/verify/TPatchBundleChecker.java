/*
 * Checks that a patch archive carries exactly the bundles the update expects, then passes the file
 * to the next checker in the chain. Names are collected from zip entries whose name starts with
 * lib, with the prefix removed and dots turned into underscores. They are compared with the
 * non-inherited, non-reset bundle names from the context. On a mismatch or a read failure it sets
 * error -46 on the context and returns false.
 */
package com.taobao.update.bundle.verify;

import com.taobao.atlas.update.model.UpdateInfo;
import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.datasource.DataSourceManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TPatchBundleChecker implements FileChecker {

    private FileChecker next;
    public TPatchBundleChecker(FileChecker next){
        this.next = next;
    }

    /**
     * Sizes are compared first, then each expected bundle, with dots turned into underscores, must
     * be present; for example, com.foo.bar matches com_foo_bar.
     */
    private boolean sameBundleNames(Set<String> bundles, Set<String> tpatchs) {
        if (bundles.size() != tpatchs.size())
            return false;

        for (String bundle : bundles) {
            if(!tpatchs.contains(bundle.replaceAll("\\." , "_"))){
                    return false;
                }
            }
        return true;
    }

    @Override
    public boolean checkFile(File file, BundleUpdateContext ctx) {
        ZipFile zipFile = null;
        try{

            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            Set<String> tpatchs = new HashSet<>();
            // keeps the last parsed name for entries without a separator
            String bundleName = null;
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                // This library is a single file with no folder separator, so it is matched by its
                // exact name.
                if(entry.getName().equals("libcom_taobao_maindex.so")) {
                    tpatchs.add("com_taobao_maindex");
                }else if(entry.getName().startsWith("lib")){
                    if(entry.getName().indexOf("/")!=-1 ){
                        // The three-character lib prefix is stripped up to the first separator;
                        // for example, libcom.foo.bar/classes.dex yields com.foo.bar, which is
                        // stored as com_foo_bar.
                        bundleName = entry.getName().substring(3,entry.getName().indexOf("/"));
                    }else if(entry.getName().indexOf("\\")!=-1){
                        bundleName = entry.getName().substring(3,entry.getName().indexOf("\\"));
                    }
                    if(bundleName != null) {
                        tpatchs.add(bundleName.replaceAll("\\." , "_"));
                    }
                }
            }

            Set<String> bundles = new HashSet<>();
            for(UpdateInfo.Item updateBundle : ctx.bundleUpdateData.updateBundles){
                // Inherited and reset bundles are left out of the expected set.
                if(updateBundle.inherit || updateBundle.reset)
                    continue;
                bundles.add(updateBundle.name);
            }
            if(sameBundleNames(bundles,tpatchs)){
                // A null next ends the chain with success.
                return next == null || next.checkFile(file,ctx);
            }else {
                DataSourceManager.getInstance().clearCache();
                ctx.success = false;
                ctx.errorCode = -46;
                ctx.errorMsg  = "update bundles and tpatch mismatch";
                return false;
            }

        }catch (IOException e){
            e.printStackTrace();
            ctx.success = false;
            ctx.errorCode = -46;
            ctx.errorMsg  = "tpatch unreadable";
        }finally {
            // Closed on every path, including the IOException path, which falls through to return
            // false.
            if(zipFile != null){
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


}
