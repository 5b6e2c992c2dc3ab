// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.misc;

import java.util.Map;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    /** The value under key as a string, or defaultValue when it is absent; constraint is ignored here. */
    public static String readString(Map<String, Object> config, String key, Object constraint, String defaultValue) {
        Object value = config.get(key);
        return value == null ? defaultValue : value.toString();
    }
}
