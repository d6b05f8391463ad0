/*
 * Stand-in for the app's base library: one shared pool of daemon threads for background work.
 */
package com.yunos.tv.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "ThreadPool-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Runs the task on the pool. */
    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    /** Runs the task on the pool (the callers do not use a result). */
    public static void submit(Runnable task) {
        POOL.execute(task);
    }
}
