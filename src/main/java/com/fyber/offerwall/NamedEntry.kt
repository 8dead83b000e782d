/*
 * Describes one test-suite placement with its ad units, and also gives the same data under a
 * second set of names. Equality and hashing cover all five constructor values. placementIdString
 * and the alias properties are derived from those values and are not compared separately.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants

internal class NamedEntry(
    val name: String,
    val placementId: Int,
    val adType: Constants.AdType,
    val adUnits: List<TestSuiteAdUnit>,
    val isMrec: Boolean
) {
    /**
     * This is computed once at construction, which holds because placementId is a val.
     */
    val placementIdString = placementId.toString()

    // The names the screens and the search use for the same things.
    val id: Int
        get() = placementId
    val kind: Constants.AdType
        get() = adType
    val variants: List<TestSuiteAdUnit>
        get() = adUnits

    /** Each ad unit's id and name: words a placement search also matches. */
    val tags: List<List<String>>
        get() = adUnits.map(NamePairToListMapper)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedEntry) return false

        if (name != other.name) return false
        if (placementId != other.placementId) return false
        if (adType != other.adType) return false
        if (adUnits != other.adUnits) return false
        if (isMrec != other.isMrec) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // The Int placementId is added as its own hash, so a name hash h and an id 5 give 31*h+5
        // at this step. isMrec counts as 1 or 0.
        result = 31 * result + placementId
        result = 31 * result + adType.hashCode()
        result = 31 * result + adUnits.hashCode()
        result = 31 * result + (if (isMrec) 1 else 0)
        return result
    }

    override fun toString(): String {
        // The label reads TestSuitePlacement, not NamedEntry.
        return "TestSuitePlacement(name=$name, id=$placementId, adType=$adType, adUnits=$adUnits, " +
                "isMrec=$isMrec)"
    }
}
