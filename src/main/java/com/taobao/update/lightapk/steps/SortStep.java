/*
 * Reorders params.bundles in place so that bundles named in priorityBundles come after all others,
 * in the order of that list.
 */
package com.taobao.update.lightapk.steps;

import com.taobao.update.framework.Step;
import com.taobao.update.lightapk.BundleInstallParams;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Bundle安装包的排序类。
 *
 * 按照优先列表中的顺序排序，不在列表中的bundle排在前面。
 *
 */
public class SortStep implements Step<BundleInstallParams> {

    /**
     * 按依赖顺序排列的bundle列表。
     */
    private List<String> priorityBundles = new LinkedList<String>();

    @Override
    public void execute(BundleInstallParams params) {
        if (null!=params.bundles && params.bundles.size()>0){
            // Collections.sort is stable, so bundles not in priorityBundles keep their existing
            // relative order.
            Collections.sort(params.bundles, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // When both are listed, their positions decide: indices 0 and 2 give -2, so
                    // lhs comes first. When only one is listed, that one sorts later; when neither
                    // is, they are equal.
                    if (priorityBundles.contains(lhs) && priorityBundles.contains(rhs)) {
                        return priorityBundles.indexOf(lhs) - priorityBundles.indexOf(rhs);
                    } else if (priorityBundles.contains(lhs)) {
                        return 1;
                    } else if (priorityBundles.contains(rhs)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

    }
}
