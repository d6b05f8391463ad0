package com.taobao.update.datasource;

/**
 * Where update data comes from, and the config key of the dex patch try count.
 */
public class UpdateSource {
    public static final String SCAN = "scan";
    public static final String JS = "js";
    public static final String MTOP_SOURCE = "mtop";
    public static final String DEXPATCH_TRY_COUNT = "dexpatch_try_count";
}
