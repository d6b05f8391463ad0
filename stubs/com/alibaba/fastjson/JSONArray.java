/*
 * Stand-in for the JSON library the code imports: a JSON array, as a list of its values.
 * toString() gives its JSON text.
 */
package com.alibaba.fastjson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    public JSONObject getJSONObject(int index) {
        return JSON.toJSONObject(get(index));
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
