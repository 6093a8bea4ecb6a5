/*
 * Receives blob downloads that page script has already read into data URLs, saves the decoded
 * bytes, and reports the outcome on the main thread: a failure toast, or a saved-path toast
 * followed by opening the file.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

internal class BlobDownloadBridge(private val context: Context) {

    /**
     * Page script calls this on a WebView background thread with the blob read as a
     * `data:<mime>;base64,<payload>` URL, or with '' when reading it failed. The file is saved
     * here; the user is told on the main thread.
     */
    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
        // Without a base64 marker the payload is empty, so the '' sent on a failed read goes
        // straight to the failure branch; a null from saveBase64Download is reported the same way.
        val payload = dataUrl.substringAfter("base64,", "")
        val info = if (payload.isEmpty()) null else saveBase64Download(context, fileName, mimeType, payload)
        Handler(Looper.getMainLooper()).post {
            if (info == null) {
                Log.e(LOG_TAG, "Blob download failed: $fileName")
                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, context.getString(R.string.download_saved, info.pathLabel), Toast.LENGTH_LONG).show()
                openDownloadedFile(context, info)
            }
        }
    }
}
