/*
 * Acts on one item's menu choice: it clears that item's custom time in the shared list, saves the
 * whole list, closes the menu and puts the item's title in the status.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.runtime.MutableState

internal class SetDefaultTimeHandler(

    private val menuForId: MutableState<String?>,
    private val items: MutableState<List<DesktopAnnouncement>>,
    private val storage: DesktopStorage,
    private val item: DesktopAnnouncement,
    private val status: MutableState<String>

) : () -> Unit {

    /**
     * "Set Default": drops the item's custom time, so its default time applies again.
     */
    override fun invoke() {

        // Only the entry with this id changes; every other entry is kept as it is.
        items.value = items.value.map { if (it.id == item.id) it.copy(customScheduleTime = "") else it }
        storage.saveAnnouncements(items.value)

        menuForId.value = null
        status.value = "Default time set: " + item.title
    }
}
