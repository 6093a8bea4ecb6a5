/*
 * Chrome client that opens the system file picker for web page file inputs. It keeps the WebView's
 * pending upload callback in shared Compose state so the activity result launcher can answer it
 * later. Only one callback is held at a time, and every callback it drops is answered with null.
 */
package ru.lanvivia.lanvivia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class LanviViaChromeClient(
    private val pendingUpload: MutableState<ValueCallback<Array<Uri>>?>,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An older request that was never answered is resolved with null as cancelled before being
        // replaced, so the WebView is not left waiting on it.
        pendingUpload.value?.onReceiveValue(null)
        pendingUpload.value = filePathCallback

        // createIntent reflects the page's accepted types; if params are missing, the fallback
        // accepts any openable file.
        val intent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
        return try {
            // Returning true tells the WebView that the stored callback will be answered later
            // with the launcher's result.
            fileChooserLauncher.launch(Intent.createChooser(intent, null))
            true
        } catch (e: ActivityNotFoundException) {
            Log.e(LOG_TAG, "No app for file chooser", e)
            // Clears the shared state and cancels the request, so no callback is left pending when
            // no picker app exists.
            pendingUpload.value = null
            filePathCallback?.onReceiveValue(null)
            false
        }
    }
}
