package com.fyber.offerwall

/**
 * The test suite's state as the object graph holds it. (The test-suite screens are not in the
 * build; their helpers wait under src/parked.)
 */
class TestSuiteUtils(val appInfo: SdkVersionInfo)
