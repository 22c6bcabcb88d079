/*
 * Checks connect and disconnect against a mocked Promise, using Host to capture the LoginActivity
 * launch and return redirects. Each case verifies exactly what reached the promise.
 */
package com.dalritix.spotiplus

import android.webkit.CookieManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.spotify.sdk.android.auth.LoginActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions

class SpotifyAuthModuleTest : Host() {
    private val promise = mock(Promise::class.java)
    /**
     * The fields sit in the fragment, and the resolved map carries them as the strings "abc" and
     * "3600".
     */
    private val token = "spotiplus://callback#access_token=abc&expires_in=3600"

    private fun connect() = module.connect("client", JavaOnlyArray.of("streaming", "user-read-email"), promise)

    @Test
    fun connectOpensLoginWithTheResourceRedirectAndResolvesTheToken() {
        connect()
        val started = started()
        // This must equal the default code in Host.finish, or the result would be ignored.
        assertEquals(0x10, started.requestCode)
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        val request = request(started.intent)
        assertEquals("spotiplus://callback", request.redirectUri)
        assertArrayEquals(arrayOf("streaming", "user-read-email"), request.scopes)
        finish(token)
        verify(promise).resolve(JavaOnlyMap.of("access_token", "abc", "expires_in", "3600"))
    }

    @Test
    fun connectRejectsAnErrorRedirect() {
        connect()
        finish("spotiplus://callback?error=access_denied")
        // The expected message holds the literal text null after the error value.
        verify(promise).reject("AUTH_ERROR", "Could not get the user token, access_denied null")
    }

    @Test
    fun resultsUnderOtherRequestCodesLeaveThePromiseAlone() {
        connect()
        // 0x11 differs from the launch code 0x10, so the module must not touch the promise.
        finish(token, 0x11)
        verifyNoInteractions(promise)
    }

    @Test
    fun connectAndDisconnectRejectWithoutAnActivity() {
        // With no current activity, both calls below reject, and times(2) counts both rejections.
        context.onHostDestroy()
        connect()
        module.disconnect(promise)
        verify(promise, times(2)).reject("ACTIVITY_NOT_FOUND", "Activity doesn't exist")
    }

    @Test
    fun disconnectClearsSpotifyCookiesAndResolvesTrue() {
        // Set before disconnect, so the assertion shows that disconnect removed this value for
        // spotify.com.
        CookieManager.getInstance().setCookie("https://spotify.com", "sp_dc=secret")
        module.disconnect(promise)
        assertFalse(CookieManager.getInstance().getCookie("https://spotify.com").contains("secret"))
        verify(promise).resolve(true)
    }
}
