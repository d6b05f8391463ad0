/*
 * Stand-in for the app container's dex merge callback: told the result for each merged bundle.
 */
package com.taobao.atlas.dexmerge;

public interface d {
    void onMergeResult(boolean success, String bundle);
}
