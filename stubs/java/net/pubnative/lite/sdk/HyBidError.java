// Stand-in for the HyBid SDK's load error (net.pubnative.lite.sdk.HyBidError) and its codes.
package net.pubnative.lite.sdk;

public class HyBidError extends Exception {
    public enum Code { NO_FILL, NOT_INITIALISED }

    private final Code errorCode;

    public HyBidError(Code errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public Code getErrorCode() {
        return errorCode;
    }
}
