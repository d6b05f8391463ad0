package com.taobao.update.framework;

import com.alibaba.fastjson.JSONObject;

/**
 * A part of the update SDK. UpdateSdk starts it with init() and passes on the app's lifecycle.
 */
public class BaseUpdateComponent {

    public void init() {
    }

    public void onBackground() {
    }

    public void onForeground() {
    }

    public void onExit() {
    }

    public boolean doUpdate(JSONObject updateInfo, boolean notify, String source) {
        return false;
    }
}
