/*
 * Holds one fetched update: the raw response JSON and, when present, its parsed bundle update.
 */
package com.tmall.update.test;

import com.taobao.update.bundle.BundleUpdateData;

public class UpdateResult {
    public BundleUpdateData bundleUpdateData;
    public String newUpdateJson;
}
