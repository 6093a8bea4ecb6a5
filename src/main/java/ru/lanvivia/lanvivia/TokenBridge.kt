/*
 * Lets page JavaScript, through a WebView interface method, record in private preferences that the
 * FCM token reached the server.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

internal class TokenBridge(private val context: Context) {

    @JavascriptInterface
    fun onTokenRegistered() {
        context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("registered", true).apply()
        Log.d(LOG_TAG, "FCM token registered on server")
    }
}
