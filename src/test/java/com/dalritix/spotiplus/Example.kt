/*
 * Drives SpotifyAuthModule under Robolectric without a running React Native app. Host builds a
 * ReactApplicationContext, takes the first native module from SpotiplusPackage, and resumes a real
 * activity so the module has one to launch from. A caller runs connect, reads the launched intent
 * through started and request, then calls finish with a redirect URI so the module's result
 * handling runs. Example wires these steps to the system properties client, scopes and redirect,
 * and prints every Promise call.
 */
package com.dalritix.spotiplus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse
import com.spotify.sdk.android.auth.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start. Host does the React Native app's part under Robolectric: it loads SpotiplusPackage,
 * resumes an activity and hands LoginActivity's result back. A stand-in for Spotify's sign-in page
 * takes the redirect that it would send; a JavaOnlyMap stands in for the native map.
 */
@RunWith(RobolectricTestRunner::class)
open class Host {
    /**
     * Property initializers run in declaration order before init, so activity already exists when
     * onHostResume receives it.
     */
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val module = SpotiplusPackage().createNativeModules(context)[0] as SpotifyAuthModule
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // Registers the activity as current; after onHostDestroy, connect and disconnect reject
        // with ACTIVITY_NOT_FOUND instead.
        context.onHostResume(activity)
    }

    /**
     * Reads the next intent the activity sent through startActivityForResult, along with its
     * request code.
     */
    fun started() = shadowOf(activity).nextStartedActivityForResult

    /**
     * The double-bang calls throw if the intent lacks the bundle or the parcelled request.
     */
    fun request(intent: Intent): AuthorizationRequest =
        intent.getBundleExtra("EXTRA_AUTH_REQUEST")!!.getParcelable(LoginActivity.REQUEST_KEY)!!

    /**
     * The default request code 0x10 matches the code connect launches with. Inside use,
     * Arguments.createMap returns a JavaOnlyMap so the module can build its result map without
     * native code, and the static mock closes when the block ends.
     */
    fun finish(redirect: String, requestCode: Int = 0x10) = mockStatic(Arguments::class.java).use {
        it.`when`<WritableMap>(Arguments::createMap).thenReturn(JavaOnlyMap())
        val response = Bundle().apply { putParcelable(LoginActivity.RESPONSE_KEY, AuthorizationResponse.fromUri(Uri.parse(redirect))) }
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, Intent().putExtra("EXTRA_AUTH_RESPONSE", response))
    }
}

class Example : Host() {
    /**
     * Answers every call by printing the job, method name and arguments, then returning null.
     */
    private fun printing(job: String): Promise =
        mock(Promise::class.java) { println("$job ${it.method.name} ${it.arguments.joinToString()}"); null }

    @Test
    fun run() {
        // Splits on commas, so "streaming,user-read-email" gives two scopes.
        val scopes = JavaOnlyArray.from(System.getProperty("scopes").split(","))
        module.connect(System.getProperty("client"), scopes, printing("connect"))
        println("login page: ${request(started().intent).toUri()}")
        finish(System.getProperty("redirect"))
        module.disconnect(printing("disconnect"))
    }
}
