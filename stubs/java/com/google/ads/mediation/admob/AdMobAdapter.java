// Stand-in for Google Mobile Ads' AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter): the
// key its network extras are filed under.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
