package com.fyber.offerwall

import android.content.Context

/** Where the install metrics are kept (the app's context) and the versions they are counted for. */
class MetricsProvider(val applicationContext: Context?, val sdkVersionInfo: SdkVersionInfo)
