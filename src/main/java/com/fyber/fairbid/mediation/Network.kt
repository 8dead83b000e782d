package com.fyber.fairbid.mediation

/**
 * The ad networks the SDK can mediate, by the name the configuration gives them
 * ([canonicalName]) and the name shown to people ([marketingName]).
 */
enum class Network(val canonicalName: String, val marketingName: String) {
    /**
     * Canonical names must match the configuration's network names, which fromName compares
     * ignoring case.
     */
    ADCOLONY("AdColony", "AdColony"),
    ADMOB("AdMob", "AdMob"),
    AMAZON("Amazon", "Amazon"),
    APPLOVIN("AppLovin", "AppLovin"),
    CHARTBOOST("Chartboost", "Chartboost"),
    FYBERMARKETPLACE("FyberMarketplace", "Marketplace"),
    GAM("GAM", "Google Ad Manager"),
    HYPRMX("HyprMX", "HyprMX"),
    INMOBI("InMobi", "InMobi"),
    IRONSOURCE("IronSource", "ironSource"),
    META("Meta", "Meta Audience Network"),
    MINTEGRAL("Mintegral", "Mintegral"),
    MYTARGET("MyTarget", "myTarget"),
    OGURY("Ogury", "Ogury"),
    PANGLE("Pangle", "Pangle"),
    TAPJOY("Tapjoy", "Tapjoy"),
    UNITYADS("UnityAds", "Unity Ads"),
    VERVE("Verve", "Verve"),
    VUNGLE("Vungle", "Vungle");

    /**
     * A null or unknown name gives null. The first match in declaration order wins.
     */
    companion object {
        /** The network configured under [canonicalName] (case-insensitive), or null. */
        @JvmStatic
        fun fromName(canonicalName: String?): Network? =
            values().firstOrNull { it.canonicalName.equals(canonicalName, ignoreCase = true) }
    }
}
