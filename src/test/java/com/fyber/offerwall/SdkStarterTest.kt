/*
 * Checks how mute and privacy choices reach the SDK's parts. MuteSettings forwards mute to the
 * shared mute controller only once FairBidState is starting. The started adapters log mute and
 * GDPR consent changes. Consent set before start is readable from the privacy store that
 * SdkStarter builds.
 */
package com.fyber.offerwall

import com.fyber.FairBid
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class SdkStarterTest {
    @Test
    fun muteReachesTheAdaptersOnlyOnceStarting() {
        val state = FairBidState(SdkVersion(Constants.MINIMUM_SUPPORTED_SDK_VERSION), Utils())
        val settings = MuteSettings(state)
        val controller = MediationComponents.instance.muteController()
        val before = controller.muted
        settings.muted = !before
        // Before setStarting, the controller keeps its previous value.
        assertEquals(before, controller.muted)
        state.setStarting()
        settings.muted = !before
        assertEquals(!before, controller.muted)
        // Restores the shared mute value through the public setting, and SdkStarter.isMuted must
        // report that value.
        FairBid.Settings.setMuted(before)
        assertEquals(before, SdkStarter.isMuted())
    }

    @Test
    fun muteAndConsentReachTheStartedAdapters() {
        val sdk = StartedSdk.start()
        sdk.await { sdk.networks.size >= 2 }
        ShadowLog.clear()
        FairBid.Settings.setMuted(true)
        UserInfo.setGdprConsent(false, RuntimeEnvironment.getApplication())
        // The adapters log these changes later on, so the test polls the logs until the bridge
        // shows muted true and UnityAds a gdpr.consent=false line.
        sdk.await {
            ShadowLog.getLogsForTag("MarketplaceBridge").any { it.msg == "muted true" } &&
                ShadowLog.getLogsForTag("UnityAds").any { it.msg.contains("gdpr.consent=false") }
        }
        FairBid.Settings.setMuted(false)
        sdk.await { ShadowLog.getLogsForTag("MarketplaceBridge").last().msg == "muted false" }
    }

    @Test
    fun consentGivenBeforeStartIsStored() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(false, app)
        UserInfo.setLgpdConsent(true, app)
        val store = SdkStarter.privacyStore(null)
        // toConsentValue gives 0 for the false GDPR consent and 1 for the true LGPD consent stored
        // before start.
        assertEquals(0, PrivacyStore.toConsentValue(store.getGdprConsent()))
        assertEquals(1, PrivacyStore.toConsentValue(store.getLgpdConsent()))
    }
}
