package com.taobao.update.activity;

import android.taobao.atlas.runtime.c;

/**
 * The app's open screens, as the container keeps them.
 */
public class ActivityStackManager {
    private static final ActivityStackManager instance = new ActivityStackManager();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public void clearActivityStack() {
        c.getInstance().clearActivityStack();
    }
}
