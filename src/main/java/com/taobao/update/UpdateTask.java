package com.taobao.update;

import com.taobao.update.model.NativeLibInfo;

import java.util.List;

/**
 * A native library update: the libraries to fetch into downLoadPath and the outcome.
 */
public class UpdateTask {
    public String downLoadPath;
    public List<NativeLibInfo> libInfos;
    public boolean success;
    public int errorCode;
    public String errorMsg;
}
