/*
 * Extension on DrawerState that suspends while the drawer animates open.
 */
package ru.lanvivia.lanvivia

import androidx.compose.material3.DrawerState

private suspend fun DrawerState.openDrawer() {
    open()
}
