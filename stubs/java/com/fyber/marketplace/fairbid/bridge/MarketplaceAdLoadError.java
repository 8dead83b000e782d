// Stand-in for the marketplace bridge's load errors.
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdLoadError {
    FAILED_TO_LOAD_AD("The exchange answer carries no ad"),
    UNSUPPORTED_AD_TYPE("Unsupported ad type"),
    FMP_NOT_READY_TO_LOAD_ADS("The bridge is not ready to load ads"),
    FAILED_TO_PARSE_AD_CONTENT("The ad content could not be parsed"),
    RESPONSE_VALIDATION_FAILED("The exchange answer is not valid");

    private final String errorMessage;

    MarketplaceAdLoadError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
