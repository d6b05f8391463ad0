package com.taobao.update.adapter;

import com.taobao.update.ui.ConfirmDialogCallback;

/**
 * Asks the user to confirm; the answer goes to the callback.
 */
public interface UIConfirm {
    void alertForConfirm(String message, ConfirmDialogCallback callback);
}
