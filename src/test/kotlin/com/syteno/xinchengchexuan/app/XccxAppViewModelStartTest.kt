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
        AndroidAppSessionStore(context).save(StoredAppSession("a", "2099-01-01T00:00:00Z", "r", "2099-01-01T00:00:00Z", snapshot))

        val model = launch(AndroidAppSessionStore(context))
        host.advanceUntil { model.state.value.route == AppRoute.FindCarHome }

        assertEquals("a", model.currentSession?.accessToken)
        assertEquals("车友小李", model.state.value.accountProfile?.nickname)
        model.close()
    }
}
