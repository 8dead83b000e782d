// Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.rewarded.RewardItem): the type only.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
