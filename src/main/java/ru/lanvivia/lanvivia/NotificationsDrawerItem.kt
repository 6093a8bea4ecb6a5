/*
 * Composable list entry showing the notification at index followed by a light grey divider.
 */
package ru.lanvivia.lanvivia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.NotificationsDrawerItem(
    index: Int,
    items: List<NotificationItem>
) {
    // Index must lie within items, or the lookup throws.
    NotificationRow(items[index])
    HorizontalDivider(color = Color(0xFFDDDDDD))
}
