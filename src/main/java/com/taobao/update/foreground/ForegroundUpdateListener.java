/*
 * When the app comes to the foreground and the config's foregroundRequest flag is set, this asks
 * the shared data source manager to start an update, passing true for both arguments.
 */
package com.taobao.update.foreground;

import com.taobao.update.UpdateConfig;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.framework.BaseUpdateComponent;

public class ForegroundUpdateListener extends BaseUpdateComponent {

    private UpdateConfig config;

    public ForegroundUpdateListener(UpdateConfig config) {
        this.config = config;
    }

    @Override
    public void onForeground() {
        if (config.foregroundRequest) {
            DataSourceManager.getInstance().startUpdate(true,true);
        }
    }
}
