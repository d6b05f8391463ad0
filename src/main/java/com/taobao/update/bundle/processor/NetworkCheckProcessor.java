/*
 * Fails the update context with code -22 and a localized no-network message when AppInfo reports
 * no network; otherwise it leaves the context untouched.
 */
package com.taobao.update.bundle.processor;

import com.taobao.update.bundle.R;
import com.taobao.update.framework.Step;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.utils.AppInfo;

@Deprecated
public class NetworkCheckProcessor implements Step<UpdateResult> {
    @Override
    public void execute(UpdateResult context) {
        if (AppInfo.getNetworkType() == AppInfo.NETWORK_NONE) {
            context.success = false;
            context.errorCode = -22;
            context.errorMsg = AppInfo.getString(R.string.notice_update_err_nonetwork);
        }
    }
}
