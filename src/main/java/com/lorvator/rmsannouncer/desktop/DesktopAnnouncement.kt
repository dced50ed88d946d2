/*
 * Holds one announcement as an immutable value, and each new instance gets a random UUID id unless
 * one is passed in.
 */
package com.lorvator.rmsannouncer.desktop

import java.util.UUID

data class DesktopAnnouncement(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val filePath: String,
    val section: String = "MA-1",
    val category: String = "CUSTOM",
    val defaultScheduleTime: String = "",
    val customScheduleTime: String = "",
    val repeatCount: Int = 2,
    val enabled: Boolean = true,
) {
    /**
     * A custom time that is empty or only whitespace falls back to defaultScheduleTime, and
     * otherwise the custom time wins.
     */
    fun effectiveSchedule(): String = customScheduleTime.ifBlank { defaultScheduleTime }
}
