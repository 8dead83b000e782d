package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.R

class NetworkAdapterStatus(
  val isEnabled: Boolean,
  val isStarted: Int,
  val network: Network,
  val adapterDisabledReason: AdapterDisabledReason?,
  val instanceNameResource: Int,
  val name: String,
  val sdkVersion: Function0<String>,
  val isSdkSupported: Boolean,
  val missingPermissions: List<String>,
  val missingActivities: List<String>,
  val hasRequiredCredentials: Boolean,
  val credentialsInfo: List<String>,
  val isMissingGoogleConfiguration: Boolean,
  val started: Boolean,
  val adapterStarted: SettableFuture<Boolean>,
  val hasFlagP: Boolean,
  val isCustomIntegration: Boolean,
  val minimumSupportedVersion: String,
  val isBelowMinimumVersion: Function0<IntegrationStatus>,
  val hasFlagT: Boolean
) {


  fun hasMissingPermissions(): Boolean {
    return !missingPermissions.isEmpty()
  }


  fun hasStarted(): Boolean {
    return started
  }


  /**
   * A start needs a supported SDK, an enabled adapter, no missing activities, credentials and a
   * version that is not below the minimum; missing permissions do not block it.
   */
  fun canStart(): Boolean {
    return isSdkSupported
        && isEnabled
        && missingActivities.isEmpty()
        && hasRequiredCredentials
        && isBelowMinimumVersion.invoke() != IntegrationStatus.TRUE
  }

  /** Whether something keeps the adapter from starting. */
  fun hasBlockingIssues(): Boolean = !canStart()

  // What the test-suite screens read of the network: its adapter (looked up by network), the
  // configuration checks, and the start outcome.
  private val adapter: NetworkAdapter?
    get() = SdkRegistry.adapterPool.getAdapter(network.canonicalName)

  val displayName: String
    get() = name

  val iconResId: Int
    get() = adapter?.iconResource ?: R.drawable.fb_ic_warning

  val hasTestMode: Boolean
    get() = adapter?.hasTestMode() == true

  val isBiddingSupported: Boolean
    get() = adapter is ProgrammaticNetworkAdapter

  val isSdkIntegrated: Boolean
    get() = isSdkSupported

  val hasDashboardConfig: Boolean
    get() = isEnabled

  /** Whether the adapter's start was asked for (it then has or will have an outcome). */
  val startTriggered: Boolean
    get() = isStarted != 0 || adapterStarted.isDone

  fun isProperlyConfigured(): Boolean = canStart()

  /** Nothing to report: properly configured and started. */
  val isResolved: Boolean
    get() = canStart() && adapterStarted.getOrDefault(false)

}
