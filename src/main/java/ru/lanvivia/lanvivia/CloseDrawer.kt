/*
 * Extension on DrawerState that suspends while the drawer animates closed.
 */
package ru.lanvivia.lanvivia

import androidx.compose.material3.DrawerState

private suspend fun DrawerState.closeDrawer() {
    close()
}
