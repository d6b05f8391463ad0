/*
 * Stand-in for the host app's shared reactive schedulers.
 */
package com.taobao.rx;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulers {

    /** The scheduler for background work: the IO scheduler. */
    public static Scheduler defaultScheduler() {
        return Schedulers.io();
    }
}
