package com.fyber.offerwall

import android.content.Context
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

/** The Pangle SDK's start as [PangleAdapter] calls it. */
object PangleSdkWrapper {
    /**
     * Passes its arguments to PAGSdk.init unchanged, a null context included.
     */
    fun init(context: Context?, config: PAGConfig, callback: PAGSdk.PAGInitCallback) = PAGSdk.init(context, config, callback)
}
