// Stand-in for the AdColony SDK's request options (com.adcolony.sdk.AdColonyAdOptions): named options, such as the
// programmatic markup "adm".
package com.adcolony.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdColonyAdOptions {

    final Map<String, String> options = new LinkedHashMap<>();

    public AdColonyAdOptions setOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return options.isEmpty() ? "" : " with options " + options.keySet();
    }
}
