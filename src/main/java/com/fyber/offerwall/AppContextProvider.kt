package com.fyber.offerwall

import android.content.Context

/** The application context the SDK was started with (null before it is known). */
class AppContextProvider(context: Context?) {
    /**
     * Only the application context is kept, never the context passed in (e.g. an activity).
     */
    val applicationContext: Context? = context?.applicationContext
}
