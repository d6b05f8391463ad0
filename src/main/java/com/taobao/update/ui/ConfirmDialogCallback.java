package com.taobao.update.ui;

/**
 * The answer to a confirm dialog and its texts; a null text leaves the dialog's default.
 */
public interface ConfirmDialogCallback {
    void onConfirm();

    void onCancel();

    String getTitleText();

    String getConfirmText();

    String getCancelText();
}
