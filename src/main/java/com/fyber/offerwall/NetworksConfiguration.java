/*
 * Builds a network configuration from an empty JSON object, then applies the SDK configuration on
 * top of it.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.internal.Logger;

import org.json.JSONObject;

/**
 * Holds the configuration for Network Instance configuration.
 */
public final class NetworksConfiguration extends ConfigMap {

    public final NetworkConfiguration networkConfig;

    public NetworksConfiguration(SdkConfiguration sdkConfigurations) {
        networkConfig = NetworkConfiguration.Factory.fromJson(new JSONObject());
        try {
            networkConfig.applyConfigurations(sdkConfigurations);
        } catch (ConfigFallbackException e) {
            // A ConfigFallbackException is only logged, so construction still completes with
            // networkConfig set.
            Logger.debug("There's not gonna be a default fallback value for the non configured Network Instance");
        }
    }

}
