/*
 * Two name orderings that ignore letter case: a Comparator over NamedEntry that lowercases with
 * the US locale, and a companion function over NetworkAdapterStatus that lowercases with the
 * default locale.
 */
package com.fyber.offerwall

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class CaseInsensitiveComparator : Comparator<NamedEntry> {
    override fun compare(o1: NamedEntry, o2: NamedEntry): Int =
            compareValues(o1.name.lowercase(Locale.US),
                          o2.name.lowercase(Locale.US))

    companion object : (NetworkAdapterStatus, NetworkAdapterStatus) -> Int {

        override fun invoke(lhs: NetworkAdapterStatus, rhs: NetworkAdapterStatus): Int {
            return lhs.name
                .lowercase(Locale.getDefault())
                .compareTo(rhs.name.lowercase(Locale.getDefault()))
        }
    }
}
