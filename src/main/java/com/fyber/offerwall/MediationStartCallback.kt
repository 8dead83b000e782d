/*
 * Shows the test-suite popup for the held activity and config on any message, then registers
 * itself as the loader's eventReceiver; returning false means the Handler still runs its own
 * handleMessage afterwards.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Handler
import android.os.Message
import com.fyber.fairbid.mediation.config.MediationConfig

internal class MediationStartCallback(
    private val loader: TestSuiteUtils,
    private val activity: Activity,
    private val config: MediationConfig
) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        loader.showTestSuitePopup(activity, config)
        loader.eventReceiver = this
        return false
    }
}
