package com.taobao.update.framework;

/**
 * One step of an update flow. A step reports failure through the fields of the context it is
 * given (success, errorCode, errorMsg).
 */
public interface Step<T> {
    void execute(T context);
}
