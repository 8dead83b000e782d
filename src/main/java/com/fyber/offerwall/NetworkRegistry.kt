/*
 * Each call resolves the configured name through Network.fromName and builds a new adapter, so two
 * calls give two separate instances. Only the marketplace adapter receives the context reference
 * and app id; the rest are built without arguments. A name that maps to none of these networks
 * returns null. The context given to the registry is stored but not used by createAdapter.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/**
 * The network adapters in this build, by the name the configuration gives a network. A network
 * configured without its adapter in the build gets none.
 */
class NetworkRegistry(private val context: Context?) {
    fun createAdapter(canonicalName: String, contextReference: ContextReference, appId: String): NetworkAdapter? =
        when (Network.fromName(canonicalName)) {
            Network.UNITYADS -> UnityAdsAdapter()
            // Only this network needs the app id and context reference at construction.
            Network.FYBERMARKETPLACE -> MarketplaceAdapter(contextReference, appId)
            Network.ADCOLONY -> AdColonyNetworkAdapter()
            Network.ADMOB -> AdMobNetworkAdapter()
            Network.GAM -> GamAdapter()
            Network.AMAZON -> AmazonAdapter()
            Network.APPLOVIN -> AppLovinAdapter()
            Network.CHARTBOOST -> ChartboostAdapter()
            Network.HYPRMX -> HyprMXAdapter()
            Network.INMOBI -> InMobiAdapter()
            Network.IRONSOURCE -> IronSourceAdapter()
            Network.META -> MetaNetworkAdapter()
            Network.MYTARGET -> MyTargetAdapter()
            Network.OGURY -> OguryAdapter()
            Network.PANGLE -> PangleAdapter()
            Network.TAPJOY -> TapjoyAdapter()
            Network.VUNGLE -> VungleAdapter()
            Network.MINTEGRAL -> MintegralAdapter()
            Network.VERVE -> VerveAdapter()
            else -> null
        }
}
