package com.fyber.offerwall

import java.util.Locale

object CaseInsensitiveComparator : (NetworkAdapterStatus, NetworkAdapterStatus) -> Int {

    /**
     * Both names are lowercased with the default locale before comparing, so "AdMob" and "admob"
     * compare as 0. Results can differ between device locales.
     */
    override fun invoke(lhs: NetworkAdapterStatus, rhs: NetworkAdapterStatus): Int {
        return lhs.networkName
            .lowercase(Locale.getDefault())
            .compareTo(rhs.networkName.lowercase(Locale.getDefault()))
    }
}
