/*
 * Hosts the web frontend in a Compose screen with a WebView, a notifications drawer and a launch
 * splash, and saves files the page downloads into Downloads/LanviVia. MainActivity stores an
 * intent flag as Compose state, and MainScreen watches it to open the drawer. MainScreen layers
 * LanviViaWebView, the bell badge and SplashIntro. The WebView's download listener calls
 * enqueueDownload, which sends http(s) links to DownloadManager and blob:/data: links to
 * enqueueBlobDownload; that injected script returns the bytes through the JavaScript bridge. After
 * every page load, injectFcmTokenRegistration posts the stored push token from inside the page
 * until the "registered" preference is true.
 */
package ru.lanvivia.lanvivia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * JavaScript name of the BlobDownloadBridge instance. The script in enqueueBlobDownload calls
 * window.AndroidBlobDownloader, so this name and that script must match.
 */
private const val BLOB_BRIDGE_NAME = "AndroidBlobDownloader"
/**
 * Folder under the public Downloads directory. The MediaStore insert, the direct file write and
 * the DownloadManager destination all use it, so every download lands in the same folder.
 */
private const val DOWNLOADS_SUBDIR = "LanviVia"
internal const val LOG_TAG = "LanviVia"
/**
 * Loaded once, when the WebView is first created. No other code in this file navigates.
 */
private const val START_URL = "https://webapp.example/"
/**
 * Must match window.AndroidTokenBridge in the registration script, which calls onTokenRegistered
 * after the server answers with "ok":true.
 */
private const val TOKEN_BRIDGE_NAME = "AndroidTokenBridge"
/**
 * Boolean intent extra. If it is true on launch or on a later intent, the notifications drawer
 * opens.
 */
const val EXTRA_OPEN_NOTIFICATIONS = "openNotificationsDrawer"

/**
 * Activity that owns the drawer-open flag. Because the flag is Compose state, MainScreen's
 * LaunchedEffect re-runs whenever the flag changes.
 */
class MainActivity : ComponentActivity() {
    // Ставится из интента уведомления; MainScreen открывает по нему шторку
    var openNotificationsDrawer by mutableStateOf(false)

    /**
     * Reads the extra before setContent, so the first composition already sees the flag and can
     * open the drawer right away. On Android 13+ it asks for POST_NOTIFICATIONS with request code
     * 0 when the permission is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openNotificationsDrawer = intent.getBooleanExtra(EXTRA_OPEN_NOTIFICATIONS, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { MainScreen(this) }
    }

    /**
     * Replaces the flag with the new intent's extra. An intent without the extra therefore sets it
     * to false, and one with true triggers the open effect again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNotificationsDrawer = intent.getBooleanExtra(EXTRA_OPEN_NOTIFICATIONS, false)
    }
}

/**
 * Opens a saved file in another app through a chooser. FLAG_GRANT_READ_URI_PERMISSION lets the
 * receiving app read the MediaStore or FileProvider URI, which this app owns.
 */
fun openDownloadedFile(context: Context, info: SavedDownloadInfo) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(info.uri, info.mimeType)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val chooser = Intent.createChooser(intent, context.getString(R.string.open_downloaded_file))
    // Flags on the inner intent do not apply to the chooser intent, so the chooser needs its own
    // NEW_TASK flag to start from a non-Activity context.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        Log.w(LOG_TAG, "No app can open downloaded file", e)
        Toast.makeText(context, context.getString(R.string.no_app_to_open_file), Toast.LENGTH_LONG).show()
    }
}

// Сохраняет base64-содержимое в Загрузки/LanviVia: на Android 10+ через MediaStore,
// на старых версиях — напрямую в файл с выдачей uri через FileProvider.
fun saveBase64Download(
    context: Context,
    fileName: String,
    mimeType: String?,
    base64Payload: String
): SavedDownloadInfo? {
    // Returns null if the decode fails (IllegalArgumentException), if the write fails
    // (IOException), or if the resolver gives back a null URI or stream. On success it returns the
    // path string, the content URI and the resolved MIME type.
    return try {
        val mime = mimeType ?: "application/octet-stream"
        // Decodes the whole payload into memory before any write starts, so the file size is
        // limited by available heap.
        val bytes = Base64.decode(base64Payload, Base64.DEFAULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOADS_SUBDIR")
            // IS_PENDING=1 hides the new row from other apps while the bytes are still being
            // written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val uri = context.contentResolver.insert(collection, values) ?: return null
            val stream = context.contentResolver.openOutputStream(uri) ?: return null
            stream.use {
                it.write(bytes)
                it.flush()
            }
            // Снимаем флаг IS_PENDING, чтобы файл стал виден другим приложениям
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
            // The path is built from the requested fileName, not read back from the provider, and
            // it is relative to the storage root.
            SavedDownloadInfo("${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOADS_SUBDIR/$fileName", uri, mime)
        } else {
            // Before Android 10 the file is written straight into the public Downloads directory,
            // and its URI is produced through FileProvider.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val dir = File(downloadsDir, DOWNLOADS_SUBDIR)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            // Rejects names that escape the folder. For example, "../a.pdf" canonicalizes to
            // Downloads/a.pdf, which lacks the "Downloads/LanviVia/" prefix, so the method returns
            // null. The trailing separator also rejects a sibling folder such as "LanviViaX".
            if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                Log.e(LOG_TAG, "Blob download file name resolves outside downloads folder")
                return null
            }
            // FileOutputStream truncates an existing file, so a second save with the same name
            // replaces the earlier file.
            FileOutputStream(file).use {
                it.write(bytes)
                it.flush()
            }
            // The authority is packageName + ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no configured path covers the file, and the second
            // catch turns that into null.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            SavedDownloadInfo(file.absolutePath, uri, mime)
        }
    } catch (e: IOException) {
        Log.e(LOG_TAG, "Failed to save blob download", e)
        null
    } catch (e: IllegalArgumentException) {
        Log.e(LOG_TAG, "Failed to decode base64 blob", e)
        null
    }
}

// blob:/data: ссылки DownloadManager не скачает — читаем их на странице и отдаём в JS-мост
private fun enqueueBlobDownload(
    context: Context,
    webView: WebView,
    url: String,
    contentDisposition: String?,
    mimeType: String?
) {
    // Guesses the name from the URL, the Content-Disposition header and the MIME type, and uses
    // "download.bin" if the guess is blank.
    val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType).ifBlank { "download.bin" }
    // JSONObject.quote turns each value into a valid JS string literal. The script tries
    // window.__androidBlobStore.get first, then fetch, then the store again, then XHR; status 0 is
    // accepted as well as 200. It sends a data URL (a base64 string with its prefix) on success
    // and an empty string on failure. The result callback is null, so the work finishes
    // asynchronously after this method returns.
    webView.evaluateJavascript(
        """
        (function() {
          const targetUrl = ${JSONObject.quote(url)};
          const fallbackName = ${JSONObject.quote(fileName)};
          const fallbackMime = ${JSONObject.quote(mimeType ?: "application/octet-stream")};
          function sendBlob(blob) {
            const finalMime = (blob && blob.type) ? blob.type : fallbackMime;
            const reader = new FileReader();
            reader.onloadend = function() {
              window.AndroidBlobDownloader.onBlobDownloaded(reader.result || '', fallbackName, finalMime);
            };
            reader.readAsDataURL(blob);
          }
          function fail(error) {
            console.error('Blob download failed', error);
            window.AndroidBlobDownloader.onBlobDownloaded('', fallbackName, fallbackMime);
          }
          function tryFromStore() {
            try {
              const store = window.__androidBlobStore;
              if (store && typeof store.get === 'function') {
                const stored = store.get(targetUrl);
                if (stored) {
                  sendBlob(stored);
                  return true;
                }
              }
            } catch (storeError) {
              console.warn('Blob store read failed', storeError);
            }
            return false;
          }
          function downloadByXhr() {
            try {
              const xhr = new XMLHttpRequest();
              xhr.open('GET', targetUrl, true);
              xhr.responseType = 'blob';
              xhr.onload = function() {
                if (xhr.status === 200 || xhr.status === 0) {
                  sendBlob(xhr.response);
                } else {
                  fail('XHR status ' + xhr.status);
                }
              };
              xhr.onerror = function() { fail('XHR network error'); };
              xhr.send();
            } catch (xhrError) {
              fail(xhrError);
            }
          }
          if (tryFromStore()) {
            return;
          }
          try {
            fetch(targetUrl).then(function(response) {
              return response.blob();
            }).then(function(blob) {
              sendBlob(blob);
            }).catch(function(fetchError) {
              if (tryFromStore()) {
                return;
              }
              console.warn('fetch blob failed, trying XHR', fetchError);
              downloadByXhr();
            });
          } catch (e) {
            if (tryFromStore()) {
              return;
            }
            console.warn('fetch init failed, trying XHR', e);
            downloadByXhr();
          }
        })();
    """.trimIndent(),
        null
    )
}

/**
 * Builds a request that carries the WebView's cookies for the URL, the page's User-Agent and the
 * current page as Referer, so the server sees the same session as the page. enqueueDownload uses
 * it for both the first attempt and the retry, so both send identical headers.
 */
private fun newDownloadRequest(
    uri: Uri,
    urlForCookie: String,
    fileName: String,
    mimetype: String?,
    userAgent: String?,
    referer: String?
): DownloadManager.Request {
    val request = DownloadManager.Request(uri)
    request.setMimeType(mimetype)
    // getCookie returns null when no cookie is stored for the URL; in that case no Cookie header
    // is added.
    val cookie = CookieManager.getInstance().getCookie(urlForCookie)
    if (cookie != null) {
        request.addRequestHeader("Cookie", cookie)
    }
    if (!userAgent.isNullOrBlank()) {
        request.addRequestHeader("User-Agent", userAgent)
    }
    if (referer != null) {
        request.addRequestHeader("Referer", referer)
    }
    request.setTitle(fileName)
    // Shows the system notification while the download runs and keeps it after completion, so the
    // user can tap the finished file.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    // Allows metered and roaming networks, so the download is not held back waiting for Wi-Fi.
    request.setAllowedOverMetered(true)
    request.setAllowedOverRoaming(true)
    return request
}

/**
 * Creates a MediaStore row in Downloads/LanviVia to use as an explicit destination for the retry.
 * It returns null below Android 10, or when the insert itself returns null. Unlike
 * saveBase64Download, it does not set IS_PENDING.
 */
private fun insertPendingDownload(context: Context, fileName: String, mimetype: String?): Uri? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return null
    }
    val values = ContentValues()
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype ?: "application/octet-stream")
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOADS_SUBDIR")
    val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    return context.contentResolver.insert(collection, values)
}

/**
 * Sends a download either to DownloadManager or to the in-page blob reader. Any exception along
 * the way becomes a log entry plus a "download failed" toast.
 */
private fun enqueueDownload(
    context: Context,
    webView: WebView,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimetype: String?
) {
    try {
        // Leading and trailing spaces are trimmed, so the scheme check and Uri.parse see the real
        // URL.
        val cleanUrl = url.trim()
        // The scheme test ignores case, so "BLOB:…" or "Data:…" also takes the script path,
        // because DownloadManager cannot fetch those URLs.
        if (!cleanUrl.startsWith("blob:", ignoreCase = true) && !cleanUrl.startsWith("data:", ignoreCase = true)) {
            val uri = Uri.parse(cleanUrl)
            val fileName = URLUtil.guessFileName(cleanUrl, contentDisposition, mimetype)
            // The address of the page currently shown becomes the Referer header, which may be
            // null.
            val referer = webView.url
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = newDownloadRequest(uri, cleanUrl, fileName, mimetype, userAgent, referer)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$DOWNLOADS_SUBDIR/$fileName")
            // The code treats an id of -1 as a failed enqueue.
            var downloadId = manager.enqueue(request)
            // Повторная попытка с заранее созданной записью MediaStore
            if (downloadId == -1L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val pendingUri = insertPendingDownload(context, fileName, mimetype)
                if (pendingUri != null) {
                    val retryRequest = newDownloadRequest(uri, cleanUrl, fileName, mimetype, userAgent, referer)
                    retryRequest.setDestinationUri(pendingUri)
                    downloadId = manager.enqueue(retryRequest)
                } else {
                    Log.e(LOG_TAG, "MediaStore insert returned null")
                }
            }
            // This is still -1 only when both attempts failed, or when the first failed below
            // Android 10. The user then gets a toast.
            if (downloadId == -1L) {
                Log.e(LOG_TAG, "DownloadManager.enqueue returned -1 (url=$cleanUrl)")
                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show()
            }
        } else {
            enqueueBlobDownload(context, webView, cleanUrl, contentDisposition, mimetype)
        }
    } catch (e: Exception) {
        Log.e(LOG_TAG, "Download failed", e)
        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show()
    }
}

// Отправляет FCM-токен на сервер из контекста страницы (с её куками и CSRF),
// пока он не отмечен как зарегистрированный.
private fun injectFcmTokenRegistration(webView: WebView, context: Context) {
    // Reads the "token" and "registered" keys from the "fcm_prefs" file. They are written outside
    // this file, and the bridge callback is expected to set "registered" after success.
    val prefs = context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE)
    val token = prefs.getString("token", null)
    val registered = prefs.getBoolean("registered", false)
    // Only the first 20 characters of the token are logged.
    Log.d(
        LOG_TAG,
        "[FCM] injectFcmTokenRegistration: token=${token?.take(20)}, registered=$registered, url=${webView.url}"
    )
    if (token == null) {
        Log.d(LOG_TAG, "[FCM] SKIP: no token yet")
        return
    }
    if (registered) {
        Log.d(LOG_TAG, "[FCM] SKIP: already registered")
        return
    }
    // Escapes backslashes first, then single quotes, so the token fits inside the single-quoted JS
    // literal. For example, a'b becomes a\'b. Doing it in the other order would double the
    // backslashes just added.
    val escapedToken = token.replace("\\", "\\\\").replace("'", "\\'")
    // Takes the CSRF value from the decoded XSRF-TOKEN cookie, or else from the meta tag, and
    // stops if neither exists. The value goes into X-XSRF-TOKEN if it came from the cookie,
    // otherwise into X-CSRF-TOKEN. Success is detected only by the substring "ok":true in the
    // body. Because this runs on every finished page load, a failed post is retried on the next
    // load.
    webView.evaluateJavascript(
        """
        (function() {
          // Orchid не добавляет meta[csrf-token], берём из куки XSRF-TOKEN
          function getCsrf() {
            var match = document.cookie.match(/(?:^|;\s*)XSRF-TOKEN=([^;]+)/);
            return match ? decodeURIComponent(match[1]) : null;
          }
          var csrf = getCsrf()
                  || (document.querySelector('meta[name="csrf-token"]') || {}).content
                  || null;
          console.log('[FCM] csrf:', csrf ? csrf.substring(0, 10) + '...' : 'NULL');
          if (!csrf) {
            console.log('[FCM] ABORT: no csrf (not authenticated yet?)');
            return;
          }
          // Куки XSRF-TOKEN → заголовок X-XSRF-TOKEN (зашифрованная версия, стандарт Laravel/Axios)
          // meta csrf-token → заголовок X-CSRF-TOKEN (plain версия)
          var fromCookie = !!getCsrf();
          fetch('/api/device-token', {
            method: 'POST',
            headers: {
              'Content-Type': 'application/json',
              'X-XSRF-TOKEN': fromCookie ? csrf : '',
              'X-CSRF-TOKEN': fromCookie ? '' : csrf,
              'X-Requested-With': 'XMLHttpRequest'
            },
            body: JSON.stringify({token: '$escapedToken'})
          }).then(function(r) {
            console.log('[FCM] response status:', r.status);
            return r.text();
          }).then(function(body) {
            console.log('[FCM] response body:', body.substring(0, 300));
            if (body.indexOf('"ok":true') !== -1) {
              window.AndroidTokenBridge.onTokenRegistered();
            }
          }).catch(function(e) {
            console.log('[FCM] fetch error:', e.toString());
          });
        })();
    """.trimIndent(),
        null
    )
    // Logged right after the script is handed over. evaluateJavascript is asynchronous, so this
    // line does not mean the post succeeded.
    Log.d(LOG_TAG, "[FCM] JS injected")
}

/**
 * Root screen. The notification list and unread count are read from NotificationStorage once, at
 * first composition, and change afterward only through the state objects passed to
 * NotificationReadCollector.
 */
@Composable
fun MainScreen(activity: MainActivity) {
    val context = LocalContext.current
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val drawerScope = rememberCoroutineScope()
    val notifications = remember { mutableStateOf(NotificationStorage.getAll(context)) }
    val unread = remember { mutableStateOf(NotificationStorage.unreadCount(context)) }

    // Открыть шторку уведомлений по флагу активити
    LaunchedEffect(activity.openNotificationsDrawer) {
        if (activity.openNotificationsDrawer) {
            // open() suspends until the drawer has finished opening. Only then is the flag
            // cleared.
            drawerState.open()
            // Сбрасываем флаг, чтобы следующий интент уведомления снова открыл шторку
            activity.openNotificationsDrawer = false
        }
    }

    // При каждом открытии шторки всё отмечается прочитанным, список обновляется, а unread обнуляется
    LaunchedEffect(drawerState) {
        // snapshotFlow emits the new value each time isOpen changes. The collector therefore sees
        // every open and every close, and there is a single collection because drawerState stays
        // the same object.
        snapshotFlow { drawerState.isOpen }
            .collect(NotificationReadCollector(context, notifications, unread))
    }

    // With gestures disabled, horizontal swipes over the page do not drag the drawer. It opens
    // only through the bell or the intent flag and closes through the ✕ button.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = false,
        drawerContent = {
            NotificationsDrawer(
                list = notifications.value,
                onClose = {
                    drawerScope.launch { drawerState.close() }
                }
            )
        }
    ) {
        // Stays true until SplashIntro calls onDone. It lives inside the drawer content, next to
        // the WebView it covers.
        var showIntro by remember { mutableStateOf(true) }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The WebView starts loading underneath the splash, and each finished page load
            // triggers another token registration attempt.
            LanviViaWebView(
                onPageFinished = { webView ->
                    injectFcmTokenRegistration(webView, context)
                }
            )

            // --- плавающая кнопка колокольчика с числом непрочитанных ---
            BadgedBox(
                badge = {
                    if (unread.value > 0) {
                        // The badge appears only when unread is above zero. Counts above 9 show
                        // "9+", so 12 is displayed as "9+".
                        Badge(containerColor = Color(0xFFE53935)) {
                            Text(
                                text = if (unread.value > 9) "9+" else unread.value.toString(),
                                fontSize = 9.sp
                            )
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(start = 0.dp, top = 10.dp, end = 74.dp, bottom = 0.dp)
                    .background(Color(0xCC1A1A2E), RoundedCornerShape(50))
                    .clickable {
                        // Opens the drawer in the composition-scoped coroutine scope, because
                        // open() suspends and the click handler cannot.
                        drawerScope.launch { drawerState.open() }
                    }
                    .padding(8.dp)
            ) {
                // The modifier order matters: the outer padding places the pill 74dp from the
                // right edge, then the background is drawn, then the click target, then the 8dp
                // inner padding around the bell.
                Text("🔔", fontSize = 16.sp, lineHeight = 16.sp)
            }

            // --- сплэш-заставка поверх WebView ---
            if (showIntro) {
                // Drawn after the WebView inside the Box, so it sits on top until the animation
                // completes.
                SplashIntro(onDone = { showIntro = false })
            }
        }
    }
}

/**
 * A 320dp sheet with a dark header, a close button, and either an empty-state message or the list
 * of notifications.
 */
@Composable
private fun NotificationsDrawer(
    list: List<NotificationItem>,
    onClose: () -> Unit
) {
    ModalDrawerSheet(
        modifier = Modifier
            .fillMaxHeight()
            .width(320.dp),
        drawerContainerColor = Color(0xFFF8F9FA)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1A1A2E))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_notification),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Уведомления",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onClose) {
                    Text("✕", color = Color.White, fontSize = 16.sp)
                }
            }

            if (list.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Уведомлений пока нет", color = Color(0xFF888888), fontSize = 14.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by item.id, so they keep their identity when the list
                    // changes. LazyColumn throws if two items share a key, so ids must be unique
                    // within the list.
                    itemsIndexed(list, key = { _, item -> item.id }) { index, _ ->
                        NotificationsDrawerItem(index, list)
                    }
                }
            }
        }
    }
}

/**
 * One notification card: a red accent when the item is overdue, blue otherwise, and a light blue
 * background while it is unread.
 */
@Composable
fun NotificationRow(item: NotificationItem) {
    val accent = if (item.isOverdue) Color(0xFFB71C1C) else Color(0xFF1565C0)
    val bg = if (item.isRead) Color.White else Color(0xFFEEF4FF)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(accent, CircleShape)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                item.title,
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.fullMessage.ifBlank { item.body },
            color = Color(0xFF222222),
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = formatTimestamp(item.timestamp),
            color = Color(0xFF888888),
            fontSize = 11.sp
        )
    }
}

/**
 * Turns the elapsed milliseconds into a Russian relative label using integer division. For
 * example, 90 minutes ago gives diff 5_400_000, which falls in the hours band, and 5_400_000 /
 * 3_600_000 = 1, so the label is "1 ч назад". "Yesterday" means 24 to 48 hours elapsed, not the
 * previous calendar day. A future timestamp gives a negative diff and shows "только что".
 */
private fun formatTimestamp(ts: Long): String {
    val diff = System.currentTimeMillis() - ts
    return when {
        diff < 60_000 -> "только что"
        diff < 3_600_000 -> "${diff / 60_000} мин назад"
        diff < 86_400_000 -> "${diff / 3_600_000} ч назад"
        diff < 172_800_000 -> "вчера"
        else -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(ts))
    }
}

// Анимированная сплэш-заставка поверх WebView: появление лого, пауза, исчезновение,
// после чего вызывается onDone.
@Composable
private fun SplashIntro(onDone: () -> Unit) {
    // Both values start from the hidden state: fully transparent and at 90% scale.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.9f) }

    // Keyed on Unit, so it runs once. Each coroutineScope waits for both parallel animations,
    // which gives 420 ms in, a 420 ms hold and 420 ms out, about 1.26 s in total. If the splash
    // leaves composition early, the coroutine is cancelled and onDone is never called.
    LaunchedEffect(Unit) {
        coroutineScope {
            launch { alpha.animateTo(1f, tween(durationMillis = 420, easing = LinearEasing)) }
            launch { scale.animateTo(1f, tween(durationMillis = 420, easing = FastOutSlowInEasing)) }
        }
        delay(420)
        coroutineScope {
            launch { alpha.animateTo(0f, tween(durationMillis = 420, easing = LinearEasing)) }
            launch { scale.animateTo(0.94f, tween(durationMillis = 420, easing = FastOutSlowInEasing)) }
        }
        onDone()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .graphicsLayer {
                // Values are read inside graphicsLayer, so each animation frame only redraws the
                // layer and does not recompose. this.alpha is needed because the local Animatable
                // named alpha shadows the layer property.
                this.alpha = alpha.value
                scaleX = scale.value
                scaleY = scale.value
                transformOrigin = TransformOrigin.Center
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.lanvivia_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Builds the WebView once and wires up its JS bridges, cookies, settings, clients and download
 * handling. fileCallbackState holds the page's pending file-chooser callback, and the same state
 * object is handed to LanviViaChromeClient together with the launcher.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun LanviViaWebView(onPageFinished: (WebView) -> Unit) {
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }

    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallbackState.value
        // The callback is cleared before the result is delivered, so each callback is answered
        // exactly once. A cancelled picker delivers null.
        fileCallbackState.value = null
        val resultUris: Array<Uri>? = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val uris = mutableListOf<Uri>()
            // Мульти-выбор (clipData) имеет приоритет над одиночным uri
            data?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            }
            if (uris.isEmpty()) data?.data?.let { uris.add(it) }
            // An OK result with no URIs is also delivered as null rather than as an empty array.
            if (uris.isNotEmpty()) uris.toTypedArray() else null
        } else {
            null
        }
        callback?.onReceiveValue(resultUris)
    }

    // The factory runs only when the view is first created, so recomposition does not reload
    // START_URL or register the bridges again.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                isFocusable = true
                isFocusableInTouchMode = true

                // The bridges are registered before loadUrl, so the first page already sees both
                // objects. Only methods marked @JavascriptInterface are reachable from JS.
                addJavascriptInterface(BlobDownloadBridge(ctx), BLOB_BRIDGE_NAME)
                addJavascriptInterface(TokenBridge(ctx), TOKEN_BRIDGE_NAME)

                // Session cookies are stored in CookieManager, and newDownloadRequest later reads
                // them back with getCookie.
                CookieManager.getInstance().setAcceptCookie(true)

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowContentAccess = true
                    allowFileAccess = true
                    databaseEnabled = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    loadsImagesAutomatically = true
                    blockNetworkImage = false
                    blockNetworkLoads = false
                    mediaPlaybackRequiresUserGesture = false
                    setGeolocationEnabled(true)
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // With multiple windows disabled, target=_blank links open in this same
                    // WebView, and scripts cannot open popups automatically.
                    setSupportMultipleWindows(false)
                    javaScriptCanOpenWindowsAutomatically = false
                }

                webViewClient = LanviViaWebViewClient(onPageFinished)
                webChromeClient = LanviViaChromeClient(fileCallbackState, fileChooserLauncher)

                // The content-length argument is ignored. Here, this is the WebView, which
                // enqueueDownload needs to read the referer and to run the blob script.
                setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    enqueueDownload(ctx, this, url, userAgent, contentDisposition, mimetype)
                }

                // The only navigation this file starts; everything after that is driven by the
                // page and the clients.
                loadUrl(START_URL)
            }
        }
    )
}
