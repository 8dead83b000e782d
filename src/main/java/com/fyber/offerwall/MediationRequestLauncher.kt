/*
 * Waits for a usable activity and then starts one pending mediation request with it.
 */
package com.fyber.offerwall

import android.app.Activity

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

class MediationRequestLauncher(
    private val manager: MediationManager,
    private val request: MediationRequest
) : ContextReference.ActivityListener {

    /**
     * A null activity is ignored and the listener stays registered; otherwise it unregisters
     * itself before launching, so later activity reports do not launch the request again.
     */
    override fun onActivityAvailable(contextReference: ContextReference, activity: Activity?) {
        if (activity == null) {
            return
        }
        MediationManager.getActivityProvider(manager).activityListeners.remove(this)
        MediationManager.getRequestLauncher(manager).launch(activity, request)
    }
}
