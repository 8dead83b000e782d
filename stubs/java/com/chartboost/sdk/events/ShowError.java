// Stand-in for the Chartboost SDK's ShowError (a show that failed).
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code { INTERNAL, SESSION_NOT_STARTED, NO_CACHED_AD }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ShowError " + code;
    }
}
