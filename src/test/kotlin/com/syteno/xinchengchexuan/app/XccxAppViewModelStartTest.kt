package com.syteno.xinchengchexuan.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.AndroidAppSessionStore
import com.syteno.xinchengchexuan.AppTestHost
import com.syteno.xinchengchexuan.XccxTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(XccxTestRunner::class)
class XccxAppViewModelStartTest {
    @get:Rule
    val host = AppTestHost()

    private fun launch(store: AppSessionStore) = XccxAppViewModel(
        KtorAppRepository(host.baseUrl, store), UnavailableAppRuntimeInfo(), store, UnavailableWechatLoginLauncher,
        UnavailableAvatarImagePicker, UnavailableSalespersonQrScanner, UnavailableRegionCacheStore,
        UnavailableVehicleAttributeCacheStore, UnavailableAgreementConsentStore, UnavailableInAppWebContentLauncher,
        UnavailableAppExitHandler,
    )

    @Test
    fun secondLaunchRestoresStoredSession() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val snapshot = StoredAccountSnapshot(nickname = "车友小李", avatarUrl = null, bio = null, isMerchant = false)
        // A session the backend knows: launch checks it, and an unknown one would be signed out.
        host.signIn("13800000001")
        val stored = AndroidAppSessionStore(context).read()!!.copy(accountSnapshot = snapshot)
        AndroidAppSessionStore(context).save(stored)

        val model = launch(AndroidAppSessionStore(context))
        host.advanceUntil { model.state.value.route == AppRoute.FindCarHome }

        assertEquals(stored.accessToken, model.currentSession?.accessToken)
        assertEquals("车友小李", model.state.value.accountProfile?.nickname)
        model.close()
    }
}
