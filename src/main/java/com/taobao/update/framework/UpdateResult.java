package com.taobao.update.framework;

/**
 * Result of an update flow: success stays true until a step fails.
 */
public class UpdateResult {
    public boolean success = true;
    public int errorCode;
    public String errorMsg;
}
