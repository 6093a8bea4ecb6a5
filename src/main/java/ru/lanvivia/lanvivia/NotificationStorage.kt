/*
 * Keeps a newest-first list of at most MAX notifications as one JSON array string under a single
 * key in private SharedPreferences. add puts a new record at the front with a random UUID, the
 * current time and isRead false, trims the list and rewrites the whole string. markAllRead
 * rewrites the string with every isRead set to true. getAll and unreadCount read the same string
 * back through parseArray and toItem, so each call parses the full array again.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object NotificationStorage {
    private const val PREFS = "lanvivia_notifications"
    private const val KEY = "items"
    private const val MAX = 50

    fun add(ctx: Context, title: String, body: String, fullMessage: String, workId: String, isOverdue: Boolean) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        val arr = parseArray(raw).toMutableList()
        val item = JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("title", title)
            put("body", body)
            put("fullMessage", fullMessage)
            put("timestamp", System.currentTimeMillis())
            put("isRead", false)
            put("workId", workId)
            put("isOverdue", isOverdue)
        }
        // Putting the item at index 0 keeps the array newest-first, which the trim below relies
        // on.
        arr.add(0, item)
        // Drops everything past the first MAX entries, so the oldest go first; e.g. with 50
        // stored, the 51st add removes the entry now at index 50.
        if (arr.size > MAX) arr.subList(MAX, arr.size).clear()
        val newArr = JSONArray()
        arr.forEach { newArr.put(it) }
        prefs.edit().putString(KEY, newArr.toString()).apply()
    }
    
    fun getAll(ctx: Context): List<NotificationItem> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        return parseArray(raw).map { it.toItem() }
    }
    
    fun unreadCount(ctx: Context): Int {
        return getAll(ctx).count { !it.isRead }
    }
    
    fun markAllRead(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        val items = parseArray(raw)
        items.forEach { it.put("isRead", true) }
        val newArr = JSONArray()
        items.forEach { newArr.put(it) }
        prefs.edit().putString(KEY, newArr.toString()).apply()
    }
    
    private fun parseArray(json: String): MutableList<JSONObject> {
        val arr = try {
            JSONArray(json)
        } catch (_: Exception) {
            // A stored value that is not a valid JSON array is read as empty, so the next add or
            // markAllRead overwrites it.
            JSONArray()
        }
        return (0 until arr.length()).map { arr.getJSONObject(it) }.toMutableList()
    }
    
    private fun JSONObject.toItem(): NotificationItem {
        // Missing keys fall back to the opt* defaults: an empty string, 0L or false.
        return NotificationItem(
            id = optString("id"),
            title = optString("title"),
            body = optString("body"),
            fullMessage = optString("fullMessage"),
            timestamp = optLong("timestamp"),
            isRead = optBoolean("isRead"),
            workId = optString("workId"),
            isOverdue = optBoolean("isOverdue")
        )
    }
}
