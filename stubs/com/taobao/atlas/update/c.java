/*
 * Stand-in for the app container's dex patch item filter.
 */
package com.taobao.atlas.update;

import com.taobao.atlas.update.model.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

public class c {
    private c() {
    }

    /** The items of this patch type (2 hot, 1 cold), in order; empty for null items. */
    public static List<UpdateInfo.Item> c(List<UpdateInfo.Item> items, int patchType) {
        List<UpdateInfo.Item> result = new ArrayList<UpdateInfo.Item>();
        if (items != null) {
            for (UpdateInfo.Item item : items) {
                if (item != null && item.patchType == patchType) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
