package com.fyber.offerwall

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** Runs work on the UI thread. */
class MainThreadExecutor private constructor() : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // This always posts, even from the main thread, so the command runs after the current
        // message.
        handler.post(command)
    }

    /** Runs [task] on the UI thread; at once when [runInlineOnMainThread] and already there. */
    fun submit(task: () -> Unit, runInlineOnMainThread: Boolean) {
        // The task runs inline only when asked and already on the main looper. Otherwise it is
        // queued and runs later.
        if (runInlineOnMainThread && Looper.myLooper() == Looper.getMainLooper()) task() else handler.post(task)
    }

    companion object {
        /**
         * Built on first use. The Handler binds to the main looper whatever thread asks first.
         */
        private val shared by lazy { MainThreadExecutor() }

        @JvmStatic
        fun getInstance(): MainThreadExecutor = shared
    }
}
