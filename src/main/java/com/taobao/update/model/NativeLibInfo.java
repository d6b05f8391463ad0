package com.taobao.update.model;

import java.io.File;

/**
 * One native library of the update data; localFile is the library once it is on disk.
 */
public class NativeLibInfo {
    public String url;
    public String md5;
    public String path;
    public transient File localFile;
}
