package com.fyber.offerwall

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

/**
 * Compares by name lowercased in Locale.US, so sorting gives the same order on every device
 * locale; "Banner" and "banner" compare equal.
 */
internal class CaseInsensitiveComparator<T> : Comparator<NamedEntry> {
    override fun compare(o1: NamedEntry, o2: NamedEntry): Int =
            compareValues(o1.name.toLowerCase(Locale.US),
                          o2.name.toLowerCase(Locale.US))
}
