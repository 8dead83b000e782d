// Stand-in for the HyprMX SDK's interface holding its initialisation listener.
package com.hyprmx.android.sdk.core

interface HyprMXIf {
    interface HyprMXInitializationListener {
        fun initializationComplete()
        fun initializationFailed()
    }
}
