/*
 * Builds the dropdown menu for one announcement, and every entry's handler shares the caller's
 * mutable state holders. Both branches offer an editor entry, Set Default and Delete. The
 * non-default branch adds Add, which calls the same editor handler with the same arguments as
 * Edit. Its delete runs inline: it closes the menu, removes the item by id, saves the new list and
 * reports the title in the status.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dropdown entries for one announcement; the default list gets a shorter menu.
@Composable
internal fun ColumnScope.DesktopAppMenuContent(
    showingDefault: Boolean,
    item: DesktopAnnouncement,
    storage: DesktopStorage,
    menuForId: MutableState<String?>,
    editId: MutableState<String?>,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    eSchedule: MutableState<String>,
    showEditor: MutableState<Boolean>,
    items: MutableState<List<DesktopAnnouncement>>,
    status: MutableState<String>
) {
    // showingDefault picks the branch, giving three entries when true and four otherwise.
    if (showingDefault) {

            // Set Enabled is wired to EditItemHandler, the same handler and arguments that Edit
            // uses in the other branch.
            DropdownMenuItem(
                { Text("Set Enabled") },
                EditItemHandler(
                    item = item,
                    menuForId = menuForId,
                    editId = editId,
                    eTitle = eTitle,
                    ePath = ePath,
                    eSchedule = eSchedule,
                    showEditor = showEditor
                )
            )

            DropdownMenuItem(
                { Text("Set Default") },
                SetDefaultTimeHandler(
                    menuForId = menuForId,
                    items = items,
                    storage = storage,
                    item = item,
                    status = status
                )
            )

            // On the default list, deletion goes through DeleteItemHandler, which receives the
            // same storage, item, menu, list and status holders as the inline delete below.
            DropdownMenuItem(
                { Text("Delete") },
                DeleteItemHandler(
                    storage = storage,
                    item = item,
                    menuForId = menuForId,
                    items = items,
                    status = status
                )
            )
    } else {

            DropdownMenuItem(
                { Text("Edit") },
                EditItemHandler(
                    item = item,
                    menuForId = menuForId,
                    editId = editId,
                    eTitle = eTitle,
                    ePath = ePath,
                    eSchedule = eSchedule,
                    showEditor = showEditor
                )
            )

            DropdownMenuItem(
                { Text("Add") },
                EditItemHandler(
                    item = item,
                    menuForId = menuForId,
                    editId = editId,
                    eTitle = eTitle,
                    ePath = ePath,
                    eSchedule = eSchedule,
                    showEditor = showEditor
                )
            )

            DropdownMenuItem(
                { Text("Set Default") },
                SetDefaultTimeHandler(
                    menuForId = menuForId,
                    items = items,
                    storage = storage,
                    item = item,
                    status = status
                )
            )

            DropdownMenuItem(
                { Text("Delete") },
                {
                    // Clearing menuForId first closes the dropdown tied to the id being removed.
                    menuForId.value = null
                    // filterNot drops every announcement with this id and assigns a new list even
                    // if none matched, so the saved content may be unchanged.
                    items.value = items.value.filterNot { it.id == item.id }
                    // Saves the list just assigned, so storage matches memory; for example, three
                    // items with one matching id leave two saved.
                    storage.saveAnnouncements(items.value)
                    // The title comes from the captured item, which stays readable after it leaves
                    // the list.
                    status.value = "Deleted: " + item.title
                }
            )
    }
}
