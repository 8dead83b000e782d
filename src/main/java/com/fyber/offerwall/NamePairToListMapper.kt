package com.fyber.offerwall

/**
 * Object [Function1] that converts a given [TestSuiteAdUnit] to a [List] of [String]
 *
 * The list holds the unit's id string followed by its name.
 */
internal object NamePairToListMapper : Function1<TestSuiteAdUnit, List<String>> {
    override fun invoke(adUnit: TestSuiteAdUnit): List<String> {
        // Always two elements, so callers can read them by position.
        return listOf(adUnit.idString, adUnit.name)
    }
}
