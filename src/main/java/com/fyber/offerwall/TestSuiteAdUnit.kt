package com.fyber.offerwall

/**
 * A Test Suite's ad unit, representing it's associated instances
 */
internal data class TestSuiteAdUnit(
    val id: Int,
    val name: String,
    val waterfallInstances: List<TestSuiteNetworkInstance>,
    val programmaticInstances: List<TestSuiteNetworkInstance>,
    val nonTraditionalInstances: List<TestSuiteNetworkInstance>
) {
    /**
     * Computed once at construction from the immutable id, so it never goes out of step with id.
     */
    val idString = id.toString()
}
