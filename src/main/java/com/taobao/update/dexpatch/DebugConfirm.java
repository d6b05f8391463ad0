/*
 * Turns the asynchronous confirm dialog into a blocking yes/no call. waitConfirmForDebug shows the
 * alert with a fresh instance and waits on that instance's one-count latch. It then returns the
 * flag that onConfirm or onCancel set before releasing the latch.
 */
package com.taobao.update.dexpatch;

import com.taobao.update.ui.ConfirmDialogCallback;
import com.taobao.update.framework.Logger;

import java.util.concurrent.CountDownLatch;

public class DebugConfirm implements ConfirmDialogCallback {
    private CountDownLatch latch;
    private boolean confirmed = false;
    public DebugConfirm(){
        latch = new CountDownLatch(1);

    }
    public static boolean waitConfirmForDebug(String title){
        DebugConfirm dialogCallback = new DebugConfirm();
        Logger.doUIAlertForConfirm(title,dialogCallback);
        try {
            // Blocks the calling thread until either dialog callback counts down. If the wait is
            // interrupted, confirmed keeps its default false unless a callback already set it.
            dialogCallback.latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dialogCallback.confirmed;
    }

    @Override
    public String getTitleText() {
        return "提示";
    }

    @Override
    public String getConfirmText() {
        return "确定";
    }

    @Override
    public String getCancelText() {
        return "取消";
    }

    @Override
    public void onConfirm() {
        confirmed = true;
        latch.countDown();
    }

    @Override
    public void onCancel() {
        confirmed = false;
        latch.countDown();
    }
}
