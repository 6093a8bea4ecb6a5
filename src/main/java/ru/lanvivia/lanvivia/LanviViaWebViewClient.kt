/*
 * WebView client that filters requests, logs page timing and errors, and prepares each finished
 * page. When a page finishes, it runs a fixed set of script injections, adds one more only on
 * Samsung devices, and then hands the view to onPageReady. Other requests pass through to the
 * default handling. SSL errors are never accepted.
 */
package ru.lanvivia.lanvivia

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

class LanviViaWebViewClient(
    private val onPageReady: (WebView) -> Unit
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView?, request: WebResourceRequest?
    ): WebResourceResponse? {
        // A null request becomes an empty URL, which matches nothing and falls through to the
        // default handling.
        val url = request?.url?.toString() ?: ""
        // Substring match, so any URL with this text anywhere, including its path or query, is
        // answered locally.
        if (url.contains("telegram.org")) {
            Log.d(LOG_TAG, "🚫 Blocked telegram.org: $url")
            // The stub body is only a JavaScript comment, so a blocked script loads but runs
            // nothing.
            val empty = ByteArrayInputStream("// Blocked telegram.org".toByteArray())
            return WebResourceResponse("text/javascript", "UTF-8", empty)
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(LOG_TAG, "⏱️ Page started: $url at ${SystemClock.elapsedRealtime()}")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (view != null) {
            // The injections run before onPageReady, so the callback sees a page that already has
            // them.
            injectBlobStoreHook(view)

            injectWebViewDropdownFix(view)
            injectWebViewServiceTypeSearchFix(view)

            // Matches the manufacturer name without regard to case, for example "Samsung" or
            // "SAMSUNG".
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                injectSamsungWebViewOrchidFileUploadFix(view)
            }

            // Called on every finished load of a non-null view, including reloads.
            onPageReady(view)
        }
        Log.d(LOG_TAG, "✅ Page finished: $url at ${SystemClock.elapsedRealtime()}")
    }


    override fun onReceivedError(
        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Log.e(LOG_TAG, "❌ Error loading ${request?.url}: ${error?.description} (code: ${error?.errorCode})")
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.w(LOG_TAG, "⚠️ SSL Error: $error - cancelling")
        // Cancelling stops the load instead of continuing over the failed certificate.
        handler?.cancel()
    }
}
