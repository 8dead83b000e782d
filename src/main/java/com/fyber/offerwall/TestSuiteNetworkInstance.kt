package com.fyber.offerwall

/**
 * A Test Suite's instance, representing a single network's instance under a
 * Test Suite ad unit
 *
 * @property [networkIcon] (Google) AndroidResource ID of the icon
 * @property [price] the bidding price
 * @property [requestStatus] the result of it's most recent request
 * @property [instanceType] represents the instance's to it's sub list (waterfall, programmatic)
 */
internal data class TestSuiteNetworkInstance(
    val id: String,
    val networkName: String,
    val networkIcon: Int,
    val price: Double,
    val manualECpm: Double,
    val autoECpm: Double,
    val requestStatus: RequestStatus,
    val instanceType: InstanceType
) {
    /**
     * An exact 0.0 means no manual eCPM was set, so a real price of 0.0 cannot be told apart from
     * an unset one.
     */
    fun hasManualECpm() = manualECpm != 0.0
}
