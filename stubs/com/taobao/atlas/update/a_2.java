/*
 * Stand-in for the app container's dex patch callbacks holder (nested interface a).
 */
package com.taobao.atlas.update;

public final class a_2 {
    private a_2() {
    }

    /** Told the merge and install result of each patched bundle; error is null on success. */
    public interface a {
        void merge(boolean success, String target, long patchVersion, String error);

        void install(boolean success, String target, long patchVersion, String error);
    }
}
