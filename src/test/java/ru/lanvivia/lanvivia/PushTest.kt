/*
 * Calls LanviViaMessagingService directly on a Robolectric-built service. Token refreshes are
 * checked through the scripts that MainActivity's WebViewClient gives a finished page. Data
 * messages are checked through NotificationStorage and the shadow NotificationManager.
 */
package ru.lanvivia.lanvivia

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(LanviViaMessagingService::class.java).create().get()

    @Test
    fun newTokenIsPostedByTheNextPageUntilThePageSaysItIsRegistered() = withMainActivity { activity, webView ->
        val client = shadowOf(webView).webViewClient
        // Each call finishes a page on a fresh RecordingWebView and keeps only the scripts that
        // post to the device-token endpoint, showing whether the current token would be sent.
        fun tokenScripts() = RecordingWebView(activity).also { client.onPageFinished(it, "https://webapp.example/") }
            .scripts.filter { it.contains("/api/device-token") }

        assertEquals(emptyList<String>(), tokenScripts())
        service.onNewToken("token-1")
        // The stored token is embedded in the posting script as a JSON body.
        assertTrue(tokenScripts().single().contains("JSON.stringify({token: 'token-1'})"))

        (shadowOf(webView).getJavascriptInterface("AndroidTokenBridge") as TokenBridge).onTokenRegistered()
        assertEquals(emptyList<String>(), tokenScripts())

        // A later token resets the registered flag, so posting resumes with the new token.
        service.onNewToken("token-2")
        assertTrue(tokenScripts().single().contains("'token-2'"))
    }

    @Test
    fun messageIsStoredAndShownAsNotificationThatOpensTheDrawer() {
        service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "Задача").addData("body", "Срок сегодня").build())
        service.onMessageReceived(
            RemoteMessage.Builder("x").setData(
                mapOf("title" to "Просрочено", "body" to "b", "fullMessage" to "Полный текст", "workId" to "42", "isOverdue" to "true")
            ).build()
        )

        val stored = NotificationStorage.getAll(context)
        // Storage lists the newest message first.
        assertEquals(listOf("Просрочено", "Задача"), stored.map { it.title })
        with(stored[0]) {
            assertEquals(listOf("b", "Полный текст", "42", true, false), listOf(body, fullMessage, workId, isOverdue, isRead))
        }
        // An absent fullMessage, workId or isOverdue falls back to an empty string or false.
        assertEquals(listOf("Срок сегодня", "", "", false), with(stored[1]) { listOf(body, fullMessage, workId, isOverdue) })

        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Both messages are posted as separate notifications.
        assertEquals(2, posted.size)
        assertEquals(R.drawable.ic_notification, posted[0].smallIcon.resId)
        // The content intent targets MainActivity with the drawer-opening extra set.
        val opens = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertTrue(opens.getBooleanExtra(EXTRA_OPEN_NOTIFICATIONS, false))
    }
}
