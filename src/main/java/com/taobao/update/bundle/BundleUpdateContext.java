package com.taobao.update.bundle;

import android.content.Context;
import android.util.Pair;

import com.taobao.atlas.update.model.UpdateInfo;
import com.taobao.update.framework.UpdateResult;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the steps of a bundle update.
 */
public class BundleUpdateContext extends UpdateResult {
    public Context context;
    public BundleUpdateData bundleUpdateData;
    public String downloadDir;
    public String downloadPath;
    /** Bundle name to (file to install, its version). */
    public Map<String, Pair<String, String>> updateBundles = new HashMap<>();
    public UpdateInfo updateInfo;
    /** Shows the steps' results to a developer. */
    public boolean dev;
}
