/*
 * Immutable holder of an audio entry's type, source URL and file-id hint.
 */
package com.lorvator.rmsannouncer.desktop

data class RemoteConfigAudio(
    val type: String,
    val sourceUrl: String,
    val fileIdHint: String,
)
