package com.taobao.update.adapter;

/**
 * Shows the SDK's short messages to the user.
 */
public interface UIToast {
    void toast(String msg);
}
