/*
 * Watches activity lifecycles for the destruction of the offer wall activity and then reports a
 * close for the placement. Destruction completes closeFuture and unregisters this watcher. The
 * future's listener then calls onClose on whatever listener is held at that moment, on the main
 * thread executor.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.ads.ofw.OfferWallActivity
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.ContextReference

internal class OfferWallCloseWatcher(
    val placementId: String?,
    val ofwCallbackDispatcher: OfferWallListenerHolder,
    val contextReference: ContextReference
) : ActivityLifecycleAdapter() {

    val closeFuture: SettableFuture<Boolean> = SettableFuture.create<Boolean>().apply {
        addListener({ _, _ ->
            ofwCallbackDispatcher.listenerRef.get()?.onClose(placementId)
        }, SdkRegistry.mainThreadExecutor)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The check compares canonical class names, so only that exact class matches and
        // subclasses do not.
        if (activity.javaClass.canonicalName == OfferWallActivity::class.java.canonicalName) {
            closeFuture.set(true)
            contextReference.removeLifecycleCallbacks(this)
        }
    }
}
