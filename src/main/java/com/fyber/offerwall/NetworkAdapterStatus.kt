package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.Network

class NetworkAdapterStatus(
  val isEnabled: Boolean,
  val isStarted: Int,
  val network: Network,
  val sdkInfo: AdapterDisabledReason?,
  val adapterVersionCode: Int,
  val name: String,
  val sdkVersion: Function0<String>,
  val isSdkSupported: Boolean,
  val missingPermissions: List<String>,
  val missingActivities: List<String>,
  val hasRequiredCredentials: Boolean,
  val credentialsInfo: List<String>,
  val hasAdapterFlagM: Boolean,
  val started: Boolean,
  val adapterStarted: SettableFuture<Boolean>,
  val hasFlagP: Boolean,
  val hasFlagQ: Boolean,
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

}
