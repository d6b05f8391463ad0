/*
 * Stand-in for the JSON library the code imports: the unchecked exception thrown for malformed
 * JSON text or values that cannot be converted.
 */
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
