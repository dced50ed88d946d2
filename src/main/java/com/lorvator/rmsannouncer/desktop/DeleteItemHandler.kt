package com.lorvator.rmsannouncer.desktop

import androidx.compose.runtime.MutableState

internal class DeleteItemHandler(

    private val storage: DesktopStorage,
    private val item: DesktopAnnouncement,
    private val menuForId: MutableState<String?>,
    private val items: MutableState<List<DesktopAnnouncement>>,
    private val status: MutableState<String>

) : () -> Unit {

    /**
     * Takes the item out of the list and out of storage, then closes the menu.
     */
    override fun invoke() {

        items.value = items.value.filterNot { it.id == item.id }
        // The filtered list is saved whole, so storage then holds exactly the items the window
        // shows.
        storage.saveAnnouncements(items.value)

        menuForId.value = null
        status.value = "Deleted: " + item.title
    }
}
