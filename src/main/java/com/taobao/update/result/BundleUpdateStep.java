package com.taobao.update.result;

/**
 * The steps of a bundle update and how each went, as the QA hooks save them.
 */
public enum BundleUpdateStep {
    STEP0,
    STEP1,
    STEP2,
    STEP3,
    STEP4,
    STEP5,
    STEP6,
    STEP7;

    private boolean success;
    private String msg;

    public void success(boolean success) {
        this.success = success;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
