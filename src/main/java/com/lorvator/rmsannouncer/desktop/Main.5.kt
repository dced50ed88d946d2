package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Builds the item from the editor fields and adds it, or replaces the item with the same id when
 * editing. It then saves the whole list, and the editor closes only on success.
 */
@Composable
private fun saveButton(
    showingDefault: Boolean,
    currentSection: String,
    storage: DesktopStorage,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    status: MutableState<String>,
    eSchedule: MutableState<String>,
    items: MutableState<List<DesktopAnnouncement>>,
    editId: MutableState<String?>,
    showEditor: MutableState<Boolean>,
) {
    TextButton(onClick = {
        if (readETitle(eTitle).isBlank() || readEPath(ePath).isBlank()) {
            setStatus(status, "Title and path required.")
            return@TextButton
        }
        if (readESchedule(eSchedule).isNotBlank() && !isValidTime(readESchedule(eSchedule))) {
            setStatus(status, "Schedule must be HH:mm.")
            return@TextButton
        }
        val category = if (showingDefault) "DEFAULT_EXTRA" else "CUSTOM"
        val previous = readItems(items).firstOrNull { it.id == readEditId(editId) }
        // A new default extra takes the entered time as its default time; editing one
        // keeps that default and stores the entered time as the custom time instead.
        val item = DesktopAnnouncement(
            id = readEditId(editId) ?: UUID.randomUUID().toString(),
            title = readETitle(eTitle).trim(),
            audioPath = readEPath(ePath).trim(),
            section = currentSection,
            category = category,
            defaultScheduleTime = when {
                // Only default extras carry a default time; custom items always store an empty one
                // and keep their time in customTime.
                category != "DEFAULT_EXTRA" -> ""
                readEditId(editId) == null -> readESchedule(eSchedule).trim()
                else -> previous?.defaultScheduleTime ?: ""
            },
            customTime = when {
                // A new default extra keeps customTime empty, so its entered time counts only as
                // the default. Editing any item stores the entered time here, and an empty field
                // clears it.
                category == "DEFAULT_EXTRA" && readEditId(editId) == null -> ""
                else -> readESchedule(eSchedule).trim()
            },
            repeatCount = 2,
            enabled = true,
        )
        writeItems(
            items,
            if (readEditId(editId) == null) readItems(items) + item
            else readItems(items).map { if (it.id == readEditId(editId)) item else it },
        )
        storage.saveAnnouncements(readItems(items))
        setStatus(status, if (readEditId(editId) == null) "Saved: ${item.title}" else "Updated: ${item.title}")
        setShowEditor(showEditor, false)
    }) { Text("Save") }
}

@Composable
private fun closeEditorButton(showEditor: MutableState<Boolean>) {
    TextButton(onClick = { setShowEditor(showEditor, false) }) { Text("Cancel") }
}

@Composable
private fun editorTitle(editId: MutableState<String?>) {
    Text(if (readEditId(editId) == null) "Add Announcement" else "Edit Announcement")
}

@Composable
private fun editorFields(
    currentSection: String,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    eSchedule: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = readETitle(eTitle), onValueChange = { setETitle(eTitle, it) }, label = { Text("Title") })
        OutlinedTextField(value = readEPath(ePath), onValueChange = { setEPath(ePath, it) }, label = { Text("Audio Path") })
        OutlinedTextField(value = readESchedule(eSchedule), onValueChange = { setESchedule(eSchedule, it) }, label = { Text("Time HH:mm") })
        // Saved items are always given repeatCount 2, so this label matches what gets stored.
        Text("Section: $currentSection | Repeat fixed: 2")
    }
}
