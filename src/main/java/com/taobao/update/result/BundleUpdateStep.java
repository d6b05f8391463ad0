package com.taobao.update.result;

/**
 * The steps of a bundle update and how each went, as the QA hooks save them.
 */
public enum BundleUpdateStep {
    STEP0("检查更新接口"),
    STEP1("获取更新数据"),
    STEP2("用户确认"),
    STEP3("磁盘空间检查"),
    STEP4("下载补丁"),
    STEP5("校验合并补丁"),
    STEP6("安装补丁"),
    STEP7("更新结果");

    private final String desc;
    private boolean success;
    private String msg;

    BundleUpdateStep(String desc) {
        this.desc = desc;
    }

    public void success(boolean success) {
        this.success = success;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
