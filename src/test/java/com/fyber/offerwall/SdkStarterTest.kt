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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkStarterTest {
    @Test
    fun muteReachesTheAdaptersOnlyOnceStarting() {
        val state = FairBidState(SdkVersion(Constants.MINIMUM_SUPPORTED_SDK_VERSION), Utils())
        val settings = MuteSettings(state)
        val controller = MediationComponents.instance.muteController()
        val before = controller.muted
        settings.muted = !before
        assertEquals(before, controller.muted)
        state.setStarting()
        settings.muted = !before
        assertEquals(!before, controller.muted)
        FairBid.Settings.setMuted(before)
        assertEquals(before, SdkStarter.isMuted())
    }

    @Test
    fun consentGivenBeforeStartIsStored() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(false, app)
        UserInfo.setLgpdConsent(true, app)
        val store = SdkStarter.privacyStore(null)
        assertEquals(0, PrivacyStore.toConsentValue(store.getGdprConsent()))
        assertEquals(1, PrivacyStore.toConsentValue(store.getLgpdConsent()))
    }
}
