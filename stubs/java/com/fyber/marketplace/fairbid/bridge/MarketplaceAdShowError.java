// Stand-in for the marketplace bridge's show errors.
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdShowError { AD_EXPIRED }
