package com.fyber.offerwall

/** How the test suite was opened (sent to TestSuiteActivity as the "opening_method" extra). */
enum class OpeningMethod(val value: Int) { API(0), POPUP(1) }
