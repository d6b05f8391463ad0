/*
 * Stand-in for the host app's thread schedulers for reactive code.
 */
package com.taobao.thread;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class ThreadSchedulers {

    /** The scheduler for background work: the IO scheduler. */
    public static Scheduler getScheduler() {
        return Schedulers.io();
    }
}
