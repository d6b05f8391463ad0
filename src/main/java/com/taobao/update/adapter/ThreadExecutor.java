package com.taobao.update.adapter;

/**
 * Runs the SDK's background work on the app's threads, given in UpdateConfig.threadExecutorImpl.
 */
public interface ThreadExecutor {
    void execute(Runnable command);
}
