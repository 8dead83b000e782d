// Stand-in for the Ogury SDK's interstitial listener.
package com.ogury.ed;

public interface OguryInterstitialAdListener extends OguryAdListener {
}
