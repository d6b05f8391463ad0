/*
 * Stand-in for the app's analytics library: the dimension names a monitor point is registered with.
 */
package com.alibaba.analytics.monitor.model;

import java.util.ArrayList;
import java.util.List;

public class DimensionSet {
    private final List<String> names = new ArrayList<String>();

    public static DimensionSet create() {
        return new DimensionSet();
    }

    public DimensionSet addDimension(String name) {
        names.add(name);
        return this;
    }
}
