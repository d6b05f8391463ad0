package com.taobao.update.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the services the SDK uses (UI, monitor), looked up by type.
 */
public class ServiceLocator {
    private static final Map<String, Object> instances = new LinkedHashMap<>();

    public static synchronized void registerInstance(String name, Object instance) {
        instances.put(name, instance);
    }

    /**
     * The first registered instance of the given type, or null.
     */
    public static synchronized <T> T getInstance(Class<T> type) {
        for (Object instance : instances.values()) {
            if (type.isInstance(instance)) {
                return type.cast(instance);
            }
        }
        return null;
    }
}
