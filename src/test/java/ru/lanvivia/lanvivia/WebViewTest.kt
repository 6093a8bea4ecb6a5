/*
 * Tests MainActivity's WebView wiring under Robolectric: the scripts injected after a page
 * finishes, request interception and SSL handling, the file chooser round trip, and both download
 * paths. withMainActivity launches the activity and hands each test the real WebView, whose shadow
 * exposes the installed clients, download listener and JavaScript interfaces. RecordingWebView is
 * passed as the page, so injected scripts can be inspected. Blob downloads go from the download
 * listener to page script, then back through the AndroidBlobDownloader bridge into the content
 * resolver and a chooser intent.
 */
package ru.lanvivia.lanvivia

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** Keeps every script the app gives the page, in order. */
class RecordingWebView(context: Context) : WebView(context) {
    /**
     * Scripts in the order evaluateJavascript received them.
     */
    val scripts = mutableListOf<String>()
    /**
     * Records instead of running, so no script executes and the result callback is never called.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
    }
}

/**
 * Runs the block inside onActivity, on the main thread, after locating the activity's WebView.
 */
fun withMainActivity(block: (MainActivity, WebView) -> Unit) {
    ActivityScenario.launch(MainActivity::class.java).onActivity { block(it, findWebView(it.window.decorView)) }
}

@RunWith(AndroidJUnit4::class)
class WebViewTest {

    /**
     * A minimal sub-frame GET request that carries only a URL, which is enough for
     * shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // Robolectric's content resolver numbers its inserts from 1
    private val firstInsertedDownload = Uri.parse("content://media/external_primary/downloads/1")

    @Test
    fun finishedPageGetsItsFixesInOrderAndSamsungItsUploadFix() = withMainActivity { activity, webView ->
        val client = shadowOf(webView).webViewClient
        val page = RecordingWebView(activity)
        client.onPageFinished(page, "https://webapp.example/")
        // The three fixes are injected in this order, each identified by the marker it sets.
        val markers = listOf("__androidBlobHookInstalled", "__androidDropdownFixInstalled", "__androidServiceTypeSearchFixInstalled")
        assertEquals(markers.size, page.scripts.size)
        markers.forEachIndexed { i, marker -> assertTrue(page.scripts[i].contains(marker)) }

        // With a Samsung manufacturer, a fourth script (the upload fix) follows the three.
        ShadowBuild.setManufacturer("SAMSUNG")
        page.scripts.clear()
        client.onPageFinished(page, "https://webapp.example/")
        assertEquals(4, page.scripts.size)
        assertTrue(page.scripts[3].contains("__androidSamsungOrchidUploadFixInstalled"))
    }

    @Test
    fun telegramIsAnsweredLocallyAndSslErrorsCancel() = withMainActivity { _, webView ->
        val client = shadowOf(webView).webViewClient
        // telegram.org anywhere in the URL, even inside the query, is answered with a stub script
        // instead of a network load.
        val blocked = client.shouldInterceptRequest(webView, request("https://example.com/x?src=telegram.org/widget.js"))!!
        assertEquals("text/javascript", blocked.mimeType)
        assertEquals("// Blocked telegram.org", blocked.data.reader().readText())
        // Other URLs get null, which leaves the load to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request("https://webapp.example/app.js")))

        var cancelled = false
        // Only the handler's cancel is observed, so the error is passed as null.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun fileInputOpensChooserAndPickedFilesReachThePage() = withMainActivity { activity, webView ->
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")

        // no parameters from the page: any openable file; two picked come through clipData
        assertTrue(chrome.onShowFileChooser(webView, { answers += it?.toList() }, null))
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val anyFile = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, anyFile.action)
        assertEquals("*/*", anyFile.type)
        // Multiple picks arrive as clipData items, which are passed on in order.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf(a, b), answers.removeAt(0))

        // the page's own intent; a second request answers the pending one with null
        val images = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = images
        }
        chrome.onShowFileChooser(webView, { answers += it?.toList() }, params)
        shadowOf(activity).nextStartedActivityForResult
        // Opening a chooser while one is pending answers the pending callback with null before the
        // new one takes over.
        chrome.onShowFileChooser(webView, { answers += listOf(Uri.EMPTY) + it.orEmpty() }, params)
        assertEquals(listOf(null), answers)
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser wraps the intent returned by the page's createIntent.
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        // A single pick arrives through the result's data.
        assertEquals(listOf(Uri.EMPTY, a), answers[1])

        // cancelled
        chrome.onShowFileChooser(webView, { answers += it?.toList() }, params)
        // A cancelled result answers the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers[2])

        // no app can show the chooser
        shadowOf(activity.application).checkActivities(true)
        // The call returns false and still answers its callback with null, so the page is not left
        // waiting.
        assertFalse(chrome.onShowFileChooser(webView, { answers += it?.toList() }, params))
        assertEquals(4, answers.size)
        assertNull(answers[3])
    }

    @Test
    fun httpDownloadIsEnqueuedIntoDownloadsWithCookieUserAgentAndReferer() = withMainActivity { activity, webView ->
        val url = "https://webapp.example/files/report.pdf"
        // The download URL's cookie must reach the request headers.
        CookieManager.getInstance().setCookie(url, "session=abc")
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)

        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // Files land in a LanviVia folder under Download.
        assertTrue(request.destination.toString(), request.destination.path!!.endsWith("Download/LanviVia/report.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        // Referer is the page origin with a trailing slash, and User-Agent is the one the WebView
        // reported.
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "TestAgent", "Referer" to "https://webapp.example/"), headers)

        // DownloadManager takes only http(s)
        shadowOf(webView).downloadListener.onDownloadStart("ftp://webapp.example/a.pdf", "", "", "application/pdf", 10)
        // A rejected scheme shows the failure toast and enqueues nothing.
        assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun blobDownloadIsReadByThePageAndSavedIntoDownloads() = withMainActivity { activity, webView ->
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://webapp.example/42", "", "", "text/plain", 0)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(JSONObject.quote("blob:https://webapp.example/42")))

        val bytes = byteArrayOf(1, 2, 3, 0, -1)
        val saved = ByteArrayOutputStream()
        // Output written to the first insert's URI is captured, so the saved bytes can be
        // compared.
        shadowOf(activity.contentResolver).registerOutputStream(firstInsertedDownload, saved)
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader") as BlobDownloadBridge
        // Bytes that include 0 and -1 check the base64 decode round trip.
        bridge.onBlobDownloaded("data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "doc.pdf", "application/pdf")
        // Running the main looper delivers the toast and the open step that the bridge posted.
        shadowOf(Looper.getMainLooper()).idle()

        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals("Файл сохранён: Download/LanviVia/doc.pdf", ShadowToast.getTextOfLatestToast())
        // Opening goes through a chooser that wraps ACTION_VIEW on the saved content URI with the
        // given MIME type.
        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(firstInsertedDownload, view.data)
    }

    @Test
    fun failedBlobDownloadsAndNoAppToOpenAreToldToTheUser() = withMainActivity { activity, webView ->
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader") as BlobDownloadBridge
        shadowOf(activity).clearNextStartedActivities()
        // An empty data URL and undecodable base64 both end in the failure toast, with no viewer
        // started.
        for (dataUrl in listOf("", "data:text/plain;base64,A")) {
            ShadowToast.reset()
            bridge.onBlobDownloaded(dataUrl, "a.txt", "text/plain")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Не удалось скачать файл", ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // When no app can view the saved file, a distinct toast tells the user so.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.contentResolver).registerOutputStream(firstInsertedDownload, ByteArrayOutputStream())
        bridge.onBlobDownloaded("data:text/plain;base64,aGk=", "a.txt", "text/plain")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Нет приложения, чтобы открыть этот файл", ShadowToast.getTextOfLatestToast())
    }
}
