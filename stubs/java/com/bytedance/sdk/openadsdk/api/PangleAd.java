// Stand-in for the Pangle SDK: what every loaded Pangle ad is.
package com.bytedance.sdk.openadsdk.api;

public interface PangleAd {
}
