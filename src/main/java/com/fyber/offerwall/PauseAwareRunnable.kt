/*
 * Runs a task on an executor unless the pause signal is set, in which case it registers a one-shot
 * listener that submits the task on the next resume. The task is therefore submitted once per run
 * call, either immediately or after a resume. The params class carries a context reference and a
 * scheduled executor exposed as a plain ExecutorService.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

class PauseAwareRunnable(
    private val task: Runnable,
    pauseSignal: DefaultPauseSignal,
    private val executor: ExecutorService
) : Runnable {
    /**
     * Widened to the PauseSignal interface; only paused and listeners are used.
     */
    private val pauseSignal: PauseSignal = pauseSignal

    class PauseAwareRunnableParams(
        val contextReference: ContextReference,
        executor: ScheduledThreadPoolExecutor
    ) {
        /**
         * Exposed as ExecutorService so consumers rely only on execute-style submission.
         */
        val executor: ExecutorService = executor
    }

    override fun run() {
        // The pause flag is read once; if the signal resumes between this check and adding the
        // listener, the task waits for the next resume.
        if (pauseSignal.paused.get()) {
            // Run the task once the signal resumes
            pauseSignal.listeners.add(object : PauseSignal.Listener {
                override fun onPause(signal: PauseSignal) {}
                override fun onResume(signal: PauseSignal) {
                    // The listener removes itself first, so a later pause and resume cycle does
                    // not submit the task again.
                    signal.listeners.remove(this)
                    executor.execute(task)
                }
            })
        } else {
            // Not paused, so the task is submitted without delay.
            executor.execute(task)
        }
    }
}
