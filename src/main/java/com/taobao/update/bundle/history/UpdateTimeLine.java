package com.taobao.update.bundle.history;

/**
 * Kept after a bundle update until the next start: the version the update was installed on.
 */
public class UpdateTimeLine {
    public String lastversion;
    public long reboottime;
}
