// Stand-in for the HyprMX SDK's rewarded placement listener.
package com.hyprmx.android.sdk.placement

interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
}
