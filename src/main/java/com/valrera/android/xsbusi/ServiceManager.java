/*
 * Lazily creates and caches one instance per class through its no-argument constructor; cached
 * instances are never removed.
 */
package com.valrera.android.xsbusi;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each service class, made on first use.
 */
public class ServiceManager {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> T getService(Class<T> cls) {
        Object service = services.get(cls);
        if (service == null) {
            try {
                // A class without an accessible no-argument constructor fails here and is reported
                // as IllegalStateException.
                service = cls.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
            services.put(cls, service);
        }
        return cls.cast(service);
    }
}
