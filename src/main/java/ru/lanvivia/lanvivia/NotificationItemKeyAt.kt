/*
 * Turns a per-item key function into an index lookup over items.
 */
package ru.lanvivia.lanvivia

private class NotificationItemKeyAt(
    private val key: (NotificationItem) -> Any,
    private val items: List<NotificationItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
