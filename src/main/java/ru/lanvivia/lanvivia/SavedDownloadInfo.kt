package ru.lanvivia.lanvivia

import android.net.Uri

/**
 * Where a saved download went: the place shown to the user, its content uri and its MIME type.
 */
data class SavedDownloadInfo(
    val pathLabel: String,
    val uri: Uri,
    val mimeType: String,
)
