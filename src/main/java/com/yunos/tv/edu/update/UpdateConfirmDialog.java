/*
 * Turns the update SDK's confirm request into a dialog whose positive and negative buttons forward
 * to the callback. alertForConfirm chooses the hosting activity. If the ttid lacks the checked
 * prefix and the top activity is missing, finishing or a BusinessActivity, it waits for the next
 * activity to resume. Otherwise it shows the dialog at once on the top activity. Texts from the
 * callback are used when they are non-empty; otherwise fixed defaults apply.
 */
package com.yunos.tv.edu.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.taobao.atlas.runtime.c;
import android.text.TextUtils;

import com.taobao.update.ui.ConfirmDialogCallback;
import com.taobao.update.adapter.UIConfirm;
import com.yunos.tv.edu.base.info.AppInfo;
import com.yunos.tv.edu.business.activity.BusinessActivity;
import com.yunos.tv.edu.ui.app.widget.dialog.AlertDialogCompat;

public class UpdateConfirmDialog implements UIConfirm {

	/**
	 * 
	 * @param src 优先内容
	 * @param dst 默认内容
	 * @return src 非空时返回 src, 否则返回 dst
	 */
	private String getText(String src, String dst) {
		return !TextUtils.isEmpty(src) ? src : dst;
	}
	
	/**
	 * Each button runs the callback before dismissing the dialog. Any Throwable while building or
	 * showing the dialog is printed and swallowed, so the callback is then left uncalled.
	 */
	private void setDialog(Activity topActivity, String message, final ConfirmDialogCallback action) {
		try {
			final AlertDialogCompat dialog = new AlertDialogCompat(topActivity);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(action.getConfirmText(), "同意"), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					action.onConfirm();
					dialog.dismiss();
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(action.getCancelText(), "拒绝"), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					action.onCancel();
					dialog.dismiss();
				}
			});
			String title = getText(action.getTitleText(), "升级提示");
			dialog.setTitle(title);
			// Only a title of exactly 安装 switches to setInstallMessage. The default title 升级提示
			// always takes setMessage.
			if ("安装".equals(title)) {
				dialog.setInstallMessage(message);
			} else {
				dialog.setMessage(message);
			}
			dialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void alertForConfirm(final String message, final ConfirmDialogCallback action) {
		Activity topActivity = c.getInstance().peekTopActivity();
        // Deferral applies only when the ttid does not start with 702678. With that prefix, the
        // dialog always goes straight to the activity returned by peekTopActivity.
        if (!AppInfo.getTtid().startsWith("702678") && (topActivity == null || topActivity.isFinishing() || topActivity instanceof BusinessActivity)) {
            RuntimeVariables.androidApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                	try {
						// Unregistering first makes the callback one-shot. The dialog appears on
						// the first activity resumed after the request, and later resumes add
						// nothing.
						RuntimeVariables.androidApplication.unregisterActivityLifecycleCallbacks(this);
						setDialog(activity, message, action);
					} catch (Throwable e) {
						e.printStackTrace();
					}
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } else {
        	setDialog(topActivity, message, action);
        }
	}
}
