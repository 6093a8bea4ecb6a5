package ru.lanvivia.lanvivia

import android.net.Uri

/**
 * Private to this file, so only code declared here can create it.
 */
private data class SavedDownloadInfo(
    val pathLabel: String,
    val uri: Uri,
    val mimeType: String,
)
