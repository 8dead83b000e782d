/*
 * Turns activity lifecycle callbacks into a debounced pause signal. When an activity pauses, a
 * delayed message is posted on a main-thread handler. Only if no activity resumes within
 * pauseDelayMs does the signal flip to paused and notify listeners with onPause. A resume cancels
 * any pending message and, if the signal was paused, flips it back and notifies listeners with
 * onResume. The paused flag, timestamps, name and listeners come from PauseSignal.
 */
package com.fyber.offerwall;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

public class RestartTimerCallbacks extends PauseSignal
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Message id used for scheduling, cancelling and handling; handlePauseMessage returns false
     * for any message with a different what.
     */
    private static final int MESSAGE_WHAT = 123;

    public final int pauseDelayMs;
    public final Handler pauseHandler;

    public RestartTimerCallbacks(int pauseDelayMs, String pauseReason) {
        super(pauseReason);
        this.pauseDelayMs = pauseDelayMs;
        // The callback runs on the main looper, where Android delivers activity lifecycle
        // callbacks, so scheduling and handling share one thread.
        this.pauseHandler = new Handler(Looper.getMainLooper(), this::handlePauseMessage);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // No-op
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // No-op
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // cancel pause operation
        pauseHandler.removeMessages(MESSAGE_WHAT);

        // compareAndSet lets only the first resume after a pause change state and notify
        // listeners; a resume with no pause only cancels the pending message.
        if (paused.compareAndSet(true, false)) {
            lastStateChangeTime = System.currentTimeMillis();
            // paused is false by now, so the elapsed time is lastStateChangeTime minus
            // pauseStartTime: paused at 10000 ms and resumed at 12500 ms logs 2500ms.
            Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is resuming after %dms", name,
                    (paused.get() ? System.currentTimeMillis() : lastStateChangeTime) - pauseStartTime));
            for (PauseSignal.Listener listener : listeners) {
                listener.onResume(this);
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // No message is posted while one is pending or the signal is already paused, so moving
        // between activities never stacks messages. With pauseDelayMs 1000, a resume 300 ms after
        // a pause removes the message and the signal never pauses.
        if (!pauseHandler.hasMessages(MESSAGE_WHAT) && !paused.get()) {
            // wait for the pause delay & then pause
            pauseHandler.sendEmptyMessageDelayed(MESSAGE_WHAT, pauseDelayMs);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // No-op
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // No-op
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // No-op
    }

    private boolean handlePauseMessage(Message msg) {
        if (msg.what == MESSAGE_WHAT) {

            if (paused.compareAndSet(false, true)) {
                Logger.info(String.format(Locale.ENGLISH, "PauseSignal \"%s\" is pausing...", name));
                // Both timestamps take one clock reading, so the later resume log measures from
                // the moment of pausing.
                lastStateChangeTime = pauseStartTime = System.currentTimeMillis();
                for (PauseSignal.Listener listener : listeners) {
                    listener.onPause(this);
                }
            }

            // True marks the message as handled by this callback.
            return true;
        }

        return false;
    }
}
