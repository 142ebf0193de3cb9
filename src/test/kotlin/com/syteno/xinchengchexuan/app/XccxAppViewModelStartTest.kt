/*
 * Checks that XccxAppViewModel, started with a store that already holds a session, restores that
 * session and reaches the find-car home. The AppTestHost rule signs in 13800000001 first, which
 * leaves a session in the Android store. launch builds the model with the real repository and the
 * given store, and gives every other dependency its Unavailable implementation. The test waits for
 * the FindCarHome route and then compares the access token and the profile nickname.
 */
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
    val host = AppTestHost(signedInPhone = "13800000001")

    private fun launch(store: AppSessionStore) = XccxAppViewModel(
        KtorAppRepository(host.baseUrl, store), UnavailableAppRuntimeInfo(), store, UnavailableWechatLoginLauncher,
        UnavailableAvatarImagePicker, UnavailableSalespersonQrScanner, UnavailableRegionCacheStore,
        UnavailableVehicleAttributeCacheStore, UnavailableAgreementConsentStore, UnavailableInAppWebContentLauncher,
        UnavailableAppExitHandler,
    )

    @Test
    fun secondLaunchRestoresStoredSession() {
        // The host's sign-in left a session in the store, as an earlier launch's login would.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // checkNotNull fails the test early if the host's sign-in left nothing in the store.
        val stored = checkNotNull(AndroidAppSessionStore(context).read())

        // A second AndroidAppSessionStore is built over the same context, so the model reads the
        // same stored session a fresh launch would.
        val model = launch(AndroidAppSessionStore(context))
        host.advanceUntil { model.state.value.route == AppRoute.FindCarHome }

        assertEquals(stored.accessToken, model.currentSession?.accessToken)
        assertEquals("车友小李", model.state.value.accountProfile?.nickname)
        model.close()
    }
}
