package com.fyber.offerwall

import com.fyber.FairBid
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.user.UserInfo
import android.app.Activity
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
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
    fun startedAdaptersGetTheConsentAndMuteSettings() {
        val seen = CopyOnWriteArrayList<String>()
        val adapter = object : NetworkAdapter() {
            override fun getNetwork() = Network.UNITYADS
            override fun getIconResource() = 0
            override fun getMarketingVersion() = "1.0"
            override fun getPermissions() = emptyList<String>()
            override fun getActivities() = emptyList<String>()
            override fun getCredentialsInfo() = emptyList<String>()
            override fun areCredentialsAvailable() = true
            override fun getMinimumSupportedVersion() = "1.0"
            override fun isOnBoard() = true
            override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> = EnumSet.of(Constants.AdType.INTERSTITIAL)
            override fun muteAdsOnStart(muteAds: Boolean) { seen.add("mute $muteAds") }
            override fun setGdprConsent(hasConsent: Int) { seen.add("gdpr $hasConsent") }
            override fun onInit() {}
            override fun onStart() {}
            override fun performNetworkFetch(fetchOptions: FetchOptions) = SettableFuture.create<DisplayableFetchResult>()
        }
        val app = RuntimeEnvironment.getApplication()
        SdkStarter.contextReference.attach(Robolectric.buildActivity(Activity::class.java).setup().get())
        UserInfo.setGdprConsent(true, app)
        SdkStarter.startAdapter(adapter, AdapterConfiguration(JSONObject().put("name", "UnityAds")))
        adapter.adapterStarted.get(1, TimeUnit.SECONDS)
        Thread.sleep(200)
        val muted = MediationComponents.instance.muteController().muted
        assertEquals(listOf("mute $muted", "gdpr 1"), seen.toList())
        UserInfo.setGdprConsent(false, app)
        assertEquals("gdpr 0", seen.last())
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
