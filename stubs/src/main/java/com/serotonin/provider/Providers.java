/* Stand-in for the host platform (stubs/: no registry serves it). Registry of the host's service providers. */
package com.serotonin.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Providers {
    private static final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public static <T> void add(Class<T> type, T provider) {
        providers.put(type, provider);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(providers.get(type));
    }
}
