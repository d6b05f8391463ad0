package com.taobao.update.apk;

/**
 * A new APK as the "main" section of the update data gives it.
 */
public class MainUpdateData {
    public String channelNum;
    public String downloadUrl;
    public String etag;
    public String httpsUrl;
    /** What is new, shown in the install confirm. */
    public String info;
    public String md5;
    public String packageUrl;
    public int remindCount;
    public int remindStrategy;
    public long size;
    public String version;
}
