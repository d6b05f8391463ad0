package com.taobao.update.datasource;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives the section of the update data registered for its key.
 */
public interface UpdateListener {
    void onUpdate(boolean notify, JSONObject updateInfo, String source);

    void patchProcessListener(PatchProcessListener listener);

    /**
     * Hears how an update handed on with addUpdateInfo goes.
     */
    interface PatchProcessListener {
        void patchStart();

        void patchSuccess();

        void patchFailed(String errorMsg);

        void hasPatched(boolean patched);
    }
}
