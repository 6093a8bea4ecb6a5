/*
 * Flow collector that clears unread notifications when it receives true.
 */
package ru.lanvivia.lanvivia

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationReadCollector(
    private val ctx: Context,
    private val notifications: MutableState<List<NotificationItem>>,
    private val unread: MutableState<Int>
) : FlowCollector<Boolean> {
    override suspend fun emit(isOpen: Boolean) {
        // False is ignored. Items are marked read before the reload, so the new list shows them as
        // read.
        if (isOpen) {
            NotificationStorage.markAllRead(ctx)
            notifications.value = NotificationStorage.getAll(ctx)
            unread.value = 0
        }
    }
}
