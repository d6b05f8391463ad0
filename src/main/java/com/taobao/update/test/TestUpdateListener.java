/*
 * Update listener for tests that ignores patch progress; whenever update content arrives, it
 * passes the content's url field straight to UpdateTestApi.doUpdate. hasUpdate and source are not
 * read, so non-null content alone triggers the update.
 */
package com.taobao.update.test;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.datasource.UpdateListener;
import com.taobao.update.test.api.UpdateTestApi;

public class TestUpdateListener implements UpdateListener {
    @Override
    public void patchProcessListener(PatchProcessListener processListener) {
        
    }

    @Override
    public void onUpdate(boolean hasUpdate, JSONObject content, String source) {
        if(content != null){
            String packageUrl = content.getString("url");
            new UpdateTestApi().doUpdate(packageUrl);
        }
    }


}
