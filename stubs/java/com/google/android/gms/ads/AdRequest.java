// Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest): the programmatic ad string and
// the network extras the app adds; the error codes of a failed load.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String adString;
    private final Map<Class<?>, Bundle> extras;

    protected AdRequest(Builder builder) {
        adString = builder.adString;
        extras = new LinkedHashMap<>(builder.extras);
    }

    /** The programmatic markup to load instead of a new ad, or null. */
    public String getAdString() {
        return adString;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Class<?>, Bundle> entry : extras.entrySet()) {
            Bundle bundle = entry.getValue();
            for (String key : bundle.keySet()) {
                text.append(text.length() == 0 ? " extras " : ", ").append(key).append('=').append(bundle.get(key));
            }
        }
        return adString == null ? text.toString() : text + " with ad string";
    }

    public static class Builder {
        private String adString;
        private final Map<Class<?>, Bundle> extras = new LinkedHashMap<>();

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
