/*
 * Checks MainActivity under Robolectric with an empty Compose rule. Each test seeds
 * NotificationStorage or its preferences, launches the activity, and drives the UI by node text.
 * The splash is detected by walking layout nodes through reflection, and findWebView locates the
 * WebView in the view hierarchy.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Waiting for idle after launch lets the first composition finish before any node lookup.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }

    // The splash is the only 192 px image; the drawer's 48 px icon is composed too.
    private fun splashShown(node: LayoutInfo = compose.onRoot().fetchSemanticsNode().layoutInfo): Boolean {
        @Suppress("UNCHECKED_CAST")
        val children = node.javaClass.getMethod("getChildren\$ui_release").invoke(node) as List<LayoutInfo>
        return node.getModifierInfo().any {
            // Any modifier exposing getPainter is checked, so the match rests on painter size
            // alone; the search then recurses into every child.
            val getter = it.modifier.javaClass.methods.find { m -> m.name == "getPainter" }?.apply { isAccessible = true }
            val painter = getter?.invoke(it.modifier)
            (painter as? Painter)?.intrinsicSize == Size(192f, 192f)
        } || children.any { splashShown(it) }
    }

    @Test
    fun startShowsWebViewBellAndSplashUntilItsAnimationEnds() {
        // With the clock held, the splash stays on screen until the test advances time itself.
        compose.mainClock.autoAdvance = false
        launch().onActivity { activity ->
            val webView = findWebView(activity.window.decorView)
            val url = shadowOf(webView).lastLoadedUrl
            println("WebView loads $url")
            assertEquals("https://webapp.example/", url)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        }
        compose.onNodeWithText("🔔").assertIsDisplayed()
        assertTrue(splashShown())
        println(compose.onRoot().printToString())
        // Advancing 1500 ms lets the splash animation run to its end, after which no 192 px
        // painter remains in the tree.
        compose.mainClock.advanceTimeBy(1500)
        assertFalse(splashShown())
    }

    @Test
    fun bellOpensDrawerThatListsNotificationsAndMarksThemRead() {
        NotificationStorage.add(context, "Задача 1", "коротко", "", "1", false)
        NotificationStorage.add(context, "Задача 2", "коротко 2", "полный текст", "2", true)
        launch()
        // The badge shows the unread count, here 2.
        compose.onNodeWithText("2").assertIsDisplayed()

        compose.onNodeWithText("🔔").performClick()
        compose.onNodeWithText("Уведомления").assertIsDisplayed()
        compose.onNodeWithText("коротко").assertIsDisplayed()
        // The test expects each entry to show its fullMessage when that is non-blank and its body
        // otherwise, so the second note's body is absent.
        compose.onNodeWithText("полный текст").assertIsDisplayed()
        compose.onNodeWithText("коротко 2").assertDoesNotExist()
        // Opening the drawer marks everything read, so the badge disappears.
        compose.onNodeWithText("2").assertDoesNotExist()
        assertEquals(0, NotificationStorage.unreadCount(context))

        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Уведомления").assertIsNotDisplayed()
    }

    @Test
    fun badgeShowsNinePlusAboveNine() {
        // Ten unread items exceed nine, so the badge caps its text at 9+.
        repeat(10) { NotificationStorage.add(context, "t$it", "b$it", "", "", false) }
        launch()
        compose.onNodeWithText("9+").assertIsDisplayed()
    }

    @Test
    fun emptyDrawerSaysSo() {
        launch()
        compose.onNodeWithText("🔔").performClick()
        compose.onNodeWithText("Уведомлений пока нет").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun notificationIntentOpensDrawerWithTimesOfEachAge() {
        val now = System.currentTimeMillis()
        val stored = JSONArray()
        // Ages of 10 s, 5 min, 3 h and 30 h, plus one fixed old timestamp, map in order to the
        // labels checked below.
        listOf(now - 10_000, now - 5 * 60_000, now - 3 * 3_600_000, now - 30 * 3_600_000, 1_577_880_000_000)
            .forEachIndexed { i, ts -> stored.put(JSONObject().put("id", "$i").put("body", "b$i").put("timestamp", ts)) }
        // commit writes synchronously, so the activity reads the list when it is created.
        context.getSharedPreferences("lanvivia_notifications", Context.MODE_PRIVATE).edit()
            .putString("items", stored.toString()).commit()

        val opening = Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN_NOTIFICATIONS, true)
        // buildActivity keeps a controller, so a second intent can be delivered to the running
        // activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, opening).setup()
        compose.onNodeWithText("Уведомления").assertIsDisplayed()
        for (text in listOf("только что", "5 мин назад", "3 ч назад", "вчера", "01.01.2020")) {
            compose.onNodeWithText(text).assertExists(text)
        }

        // a later notification tapped while the app runs opens it again
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Уведомления").assertIsNotDisplayed()
        // Delivering the same extra again reopens the closed drawer in the running activity.
        activity.newIntent(opening)
        compose.onNodeWithText("Уведомления").assertIsDisplayed()
    }
}

/**
 * Throws when the hierarchy holds no WebView.
 */
fun findWebView(view: android.view.View): WebView = requireNotNull(webViewIn(view))

/**
 * Depth-first search that checks the view itself before its children, in index order, and returns
 * the first WebView found.
 */
private fun webViewIn(view: android.view.View): WebView? = view as? WebView
    ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }
