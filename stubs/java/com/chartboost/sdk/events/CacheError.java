// Stand-in for the Chartboost SDK's CacheError (a load that failed).
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code { INTERNAL, SESSION_NOT_STARTED, NETWORK_FAILURE, NO_AD_FOUND, SERVER_ERROR }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CacheError " + code;
    }
}
