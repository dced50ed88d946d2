/*
 * Immutable record of one voice item and its schedule details.
 */
package com.lorvator.rmsannouncer.desktop

data class RemoteVoice(
    val title: String,
    val url: String,
    val scheduleTime: String,
    val section: String,
    val remoteId: String,
)
