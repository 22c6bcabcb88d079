/*
 * Exposes a Spotify login and logout to React Native JavaScript: connect opens the Spotify auth
 * SDK's login activity and hands back an access token, and disconnect clears the SDK's cookies.
 * connect saves the caller's promise in spotifyAuthPromise before starting the activity. The
 * result comes back later through the activity event listener registered in init, which settles
 * that saved promise. Only one promise is held, so a second connect before the first returns
 * replaces it.
 */
package com.dalritix.spotiplus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

private const val SPOTIFY_AUTH_REQUEST_CODE = 0x10

class SpotifyAuthModule internal constructor(val context: ReactApplicationContext?) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "SpotifyAuthModule"
    }

    /**
     * Results with any other request code are ignored. A TOKEN response resolves with access_token
     * and expires_in, and any other response type rejects with AUTH_ERROR.
     */
    private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == SPOTIFY_AUTH_REQUEST_CODE) {
                val response = AuthorizationClient.getResponse(resultCode, data)

                when (response.type) {
                    AuthorizationResponse.Type.TOKEN -> {
                        val map: WritableMap = Arguments.createMap()
                        map.putString("access_token", response.accessToken)
                        // Sent as a string, so an expiry of 3600 reaches JavaScript as "3600".
                        map.putString("expires_in", response.expiresIn.toString())
                        spotifyAuthPromise?.resolve(map)
                    }
                    else -> {
                        Log.e("Error", "${response.code} - ${response.error}")
                        spotifyAuthPromise?.reject( "AUTH_ERROR", "Could not get the user token, ${response.error} ${response.code}")
                    }
                }
            }
        }
    }

    /**
     * This works only because activityEventListener is declared above this block: Kotlin runs
     * initializers in order, so declaring it below would register null.
     */
    init {
      context?.addActivityEventListener(activityEventListener)
    }

    /**
     * Not cleared after it is settled, so it keeps pointing at the last connect's promise.
     */
    var spotifyAuthPromise: Promise? = null

    @ReactMethod
    fun disconnect(promise: Promise){
        val activity = currentActivity
        if(activity == null){
            promise.reject("ACTIVITY_NOT_FOUND", "Activity doesn't exist")
            return
        }

        // Only the SDK's cookies are cleared, and the promise always resolves with true once an
        // activity exists.
        AuthorizationClient.clearCookies(activity)
        promise.resolve(true)
    }

    @ReactMethod
    fun connect(clientId: String, scopes: ReadableArray, promise: Promise) {
        spotifyAuthPromise = promise

        val activity = currentActivity
        if(activity == null){
            promise.reject("ACTIVITY_NOT_FOUND", "Activity doesn't exist")
            return
        }

        val builder = AuthorizationRequest.Builder(clientId, AuthorizationResponse.Type.TOKEN, Uri.Builder()
            .scheme(context?.getString(R.string.com_spotify_sdk_redirect_scheme))
            .authority(context?.getString(R.string.com_spotify_sdk_redirect_host))
            .build()
            .toString()
        )

        // Each scope entry is turned into a string with toString.
        builder.setScopes(scopes.toArrayList().map{ it.toString() }.toTypedArray())
        builder.setCampaign("Login")
        builder.setShowDialog(true)
        val request = builder.build()

        AuthorizationClient.openLoginActivity(
            activity,
            SPOTIFY_AUTH_REQUEST_CODE,
            request
        )
    }
}
