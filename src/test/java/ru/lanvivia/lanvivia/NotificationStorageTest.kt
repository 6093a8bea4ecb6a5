/*
 * Checks NotificationStorage's size cap and ordering, its read marking, and its recovery from
 * stored text that is not a JSON array.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keepsTheNewestFiftyFirstAndMarksAllRead() {
        // Fifty-one adds against a cap of fifty drop the oldest, n0, leaving n50 first and n1
        // last.
        repeat(51) { NotificationStorage.add(context, "n$it", "", "", "", false) }
        val all = NotificationStorage.getAll(context)
        assertEquals(50, all.size)
        assertEquals("n50", all.first().title)
        assertEquals("n1", all.last().title)
        assertEquals(50, NotificationStorage.unreadCount(context))

        NotificationStorage.markAllRead(context)
        assertEquals(0, NotificationStorage.unreadCount(context))
        // Marking read keeps every item; only the unread count changes.
        assertEquals(50, NotificationStorage.getAll(context).size)
    }

    @Test
    fun unreadableStoredTextIsAnEmptyListThatTheNextAddReplaces() {
        // Unparseable stored text reads as an empty list, and the next add overwrites it with a
        // fresh list.
        context.getSharedPreferences("lanvivia_notifications", Context.MODE_PRIVATE).edit()
            .putString("items", "{not json").commit()
        assertEquals(emptyList<NotificationItem>(), NotificationStorage.getAll(context))
        NotificationStorage.add(context, "t", "b", "", "", false)
        assertEquals(listOf("t"), NotificationStorage.getAll(context).map { it.title })
    }
}
