// Stand-in for the AdColony SDK's app options (com.adcolony.sdk.AdColonyAppOptions): the store, child-directed flag
// and privacy frameworks with their consent strings, as the app sets them.
package com.adcolony.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No getters here, unlike the SDK, so the values are read back only through toString.
 */
public class AdColonyAppOptions {

    public static final String COPPA = "COPPA";
    public static final String GDPR = "GDPR";

    private String originStore;
    private boolean childDirected;
    private final Map<String, Boolean> frameworks = new LinkedHashMap<>();
    private final Map<String, String> consents = new LinkedHashMap<>();

    public AdColonyAppOptions setOriginStore(String store) {
        originStore = store;
        return this;
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean isChildDirected) {
        childDirected = isChildDirected;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        frameworks.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        consents.put(framework, consent);
        return this;
    }

    @Override
    public String toString() {
        return "{store=" + originStore + ", child-directed=" + childDirected + ", required=" + frameworks + ", consent=" + consents + "}";
    }
}
