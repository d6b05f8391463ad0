/*
 * Runs only for urgent bundle updates: it shows a dialog with the update's urgentInfo text and
 * blocks until the user answers. Confirming releases the latch, calls clearActivityStack, cancels
 * the exit alarm service, and kills the app's child processes and then this process. Cancelling
 * just releases the latch. Non-urgent updates return at once.
 */
package com.taobao.update.bundle.processor;

import android.os.Process;
import android.taobao.atlas.runtime.c;

import com.taobao.update.bundle.BundleInstalledExitAppReceiver;
import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.ui.ConfirmDialogCallback;
import com.taobao.update.utils.AppInfo;

import java.util.concurrent.CountDownLatch;

public class UrgentConfirmProcessor implements Step<BundleUpdateContext> {
    @Override
    public void execute(BundleUpdateContext context) {
        BundleUpdateData bundleUpdateData = context.bundleUpdateData;
        if (!bundleUpdateData.urgent) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Logger.doUIAlertForConfirm(bundleUpdateData.urgentInfo, new ConfirmDialogCallback() {
            @Override
            public void onConfirm() {
                latch.countDown();
                c.getInstance().clearActivityStack();
                BundleInstalledExitAppReceiver.cancelAlarmService();
                AppInfo.killChildProcesses(Logger.getContext());
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onCancel() {
                latch.countDown();
            }

            // Unlike the install confirmation, this dialog supplies its own title and button
            // texts.
            @Override
            public String getTitleText() {
                return "提示";
            }

            @Override
            public String getConfirmText() {
                return "重启进行修复";
            }

            @Override
            public String getCancelText() {
                return "取消";
            }
        });
        try {
            // An interrupt is only printed; neither the user's choice nor an interrupt changes
            // context.success.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
