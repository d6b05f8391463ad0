/*
 * Asks the user, through a confirmation dialog, whether to install the dynamic deployment. The
 * dialog shows the current version name, a debug marker on debug builds and the target update
 * version, and the calling thread blocks until the user answers. Confirming leaves context.success
 * as it was; cancelling, or an interrupt while waiting, sets it to false.
 */
package com.taobao.update.bundle.processor;

import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.datasource.BuildUtils;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.Step;
import com.taobao.update.ui.ConfirmDialogCallback;
import com.taobao.update.utils.AppInfo;

import java.util.concurrent.CountDownLatch;

public class InstallConfirmProcessor implements Step<BundleUpdateContext> {
    @Override
    public void execute(final BundleUpdateContext context) {
        final CountDownLatch latch = new CountDownLatch(1);
        String tip = "当前版本号：" + AppInfo.getVersionName()
                + (BuildUtils.isDebug(Logger.getContext()) ? "(debug)" : "")
                + "，需要安装版本为" + context.bundleUpdateData.getUpdateVersion() + "的动态部署吗？";
        Logger.doUIAlertForConfirm(tip, new ConfirmDialogCallback() {
            @Override
            public void onConfirm() {
                latch.countDown();
            }

            @Override
            public void onCancel() {
                context.success = false;
                latch.countDown();
            }

            // Null title and button texts are handed to the dialog as they are; this callback
            // supplies no custom wording.
            @Override
            public String getTitleText() {
                return null;
            }

            @Override
            public String getConfirmText() {
                return null;
            }

            @Override
            public String getCancelText() {
                return null;
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            context.success = false;
        }
    }
}
