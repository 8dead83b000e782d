// Stand-in for the HyprMX SDK's build properties (its version).
package com.hyprmx.android.sdk.utility

object HyprMXProperties {
    @JvmField
    val version: String = "6.2.3"
}
