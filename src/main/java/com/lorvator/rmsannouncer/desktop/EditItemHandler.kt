package com.lorvator.rmsannouncer.desktop

import androidx.compose.runtime.MutableState

internal class EditItemHandler(

    private val item: DesktopAnnouncement,
    private val menuForId: MutableState<String?>,
    private val editId: MutableState<String?>,
    private val eTitle: MutableState<String>,
    private val ePath: MutableState<String>,
    private val eSchedule: MutableState<String>,
    private val showEditor: MutableState<Boolean>

) : () -> Unit {

    /**
     * Fills the editor from the item, as Modify / Replace does, opens it and closes the menu.
     */
    override fun invoke() {

        editId.value = item.id
        eTitle.value = item.title
        ePath.value = item.filePath
        // An item with no schedule opens with 08:00 filled in, so saving it unchanged stores that
        // time.
        eSchedule.value = item.effectiveSchedule().ifBlank { "08:00" }
        showEditor.value = true

        menuForId.value = null
    }
}
