/*
 * Lazily builds a task executor and scheduler that share one Handler.
 */
package com.fyber.offerwall

import android.os.Handler

class HandlerBoundComponents(val handler: Handler) {

  val firstComponent by lazy { HandlerTaskExecutor(handler) }

  val secondComponent by lazy { HandlerTaskScheduler(handler) }
}
