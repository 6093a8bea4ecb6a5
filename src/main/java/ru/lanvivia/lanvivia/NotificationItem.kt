package ru.lanvivia.lanvivia

/**
 * Rows read back from storage get an empty string, zero or false for any missing field.
 */
data class NotificationItem(
    val id: String,
    val title: String,
    val body: String,
    val fullMessage: String,
    val timestamp: Long,
    val isRead: Boolean,
    val workId: String,  // привязка к задаче
    val isOverdue: Boolean  // просрочено или нет
)
