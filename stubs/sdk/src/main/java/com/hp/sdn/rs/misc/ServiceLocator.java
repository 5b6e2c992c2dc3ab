// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.rs.misc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the services that REST resources look up; the first one registered for a type is found. */
public final class ServiceLocator {
    public static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<Class<?>, List<Object>> services = new ConcurrentHashMap<>();

    private ServiceLocator() {
    }

    public <T> void register(Class<T> type, T service, Map<String, Object> properties) {
        services.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(service);
    }

    public <T> void unregister(Class<T> type, T service) {
        services.getOrDefault(type, new CopyOnWriteArrayList<>()).remove(service);
    }

    public <T> T get(Class<T> type, ServiceProperty... properties) {
        return services.getOrDefault(type, List.of()).stream().findFirst().map(type::cast)
                .orElseThrow(() -> new IllegalStateException("no service registered for " + type.getName()));
    }
}
