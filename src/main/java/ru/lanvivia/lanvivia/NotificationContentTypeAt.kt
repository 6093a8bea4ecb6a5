/*
 * Adapts a per-item content-type function to an index lookup over a fixed item list.
 */
package ru.lanvivia.lanvivia

private class NotificationContentTypeAt(
    private val contentType: (NotificationItem) -> Any?,
    private val items: List<NotificationItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
