package com.fyber.offerwall;

import java.util.Map;

/**
 * An interface for providing extra information as a map
 */
public interface InterceptorReportSource {

    /**
     * @return a map of extra information
     */
    Map<String, ?> toMap();
}
