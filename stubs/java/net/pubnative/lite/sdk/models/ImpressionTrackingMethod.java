// Stand-in for the HyBid SDK's impression tracking choice (net.pubnative.lite.sdk.models.ImpressionTrackingMethod).
package net.pubnative.lite.sdk.models;

public enum ImpressionTrackingMethod { AD_RENDERED, AD_VIEWABLE }
