// Stand-in for the Meta Audience Network SDK's cache flags (what an interstitial caches before it shows).
package com.facebook.ads;

public enum CacheFlag {
    ALL
}
