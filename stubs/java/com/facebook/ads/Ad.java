// Stand-in for the Meta Audience Network SDK: what every Meta ad is (the callbacks' first argument).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
