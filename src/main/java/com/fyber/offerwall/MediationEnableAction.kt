/*
 * A no-argument action that switches the given MediationManager on when invoked.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.MediationManager

class MediationEnableAction(val manager: MediationManager) : () -> Unit {

    override fun invoke() {
        manager.setEnabled(true)
    }

}
