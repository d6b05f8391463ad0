package com.taobao.update.adapter;

/**
 * The app's logger, given to the SDK in UpdateConfig.logImpl.
 */
public interface LogImpl {
    void error(String tag, String msg, Throwable... tr);

    void debug(String tag, String msg);
}
