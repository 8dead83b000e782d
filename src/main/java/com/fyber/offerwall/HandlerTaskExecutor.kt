package com.fyber.offerwall

import android.os.Handler

/** Runs tasks on [handler]'s thread. */
class HandlerTaskExecutor(val handler: Handler)

/** Schedules tasks on [handler]'s thread. */
class HandlerTaskScheduler(val handler: Handler)
