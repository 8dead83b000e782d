package com.fyber.offerwall;

import java.util.Map;

/**
 * Utils class for handling maps
 */
public final class MapUtils {

    /**
     * @param map Target map
     * @return True if map is not null and not empty
     */
    public static boolean isNotEmpty(final Map map) {
        // Null is checked first, so a null map returns false without calling isEmpty.
        return map != null && !map.isEmpty();
    }
}
