package com.fyber.fairbid.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Options of one show: custom parameters passed on to the completion (reward) tracking. */
public class ShowOptions
{
    private final Map<String, String> customParameters = new HashMap<>();

    public ShowOptions setCustomParameters(Map<String, String> parameters)
    {
        // The new parameters replace the old ones rather than merging with them. A null argument
        // leaves the map empty.
        customParameters.clear();
        if (parameters != null)
        {
            customParameters.putAll(parameters);
        }
        return this;
    }

    public Map<String, String> getCustomParameters()
    {
        // This is a read-only view, so later setCustomParameters calls show through it.
        return Collections.unmodifiableMap(customParameters);
    }
}
