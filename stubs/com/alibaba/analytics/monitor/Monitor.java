/*
 * Stand-in for the app's analytics library: its second entry, with the same register and
 * Stat.commit as AppMonitor.
 */
package com.alibaba.analytics.monitor;

public class Monitor extends AppMonitor {
}
