/*
 * Builds the add/edit announcement editor as Compose pieces: a heading, three text fields, and
 * Save and Cancel buttons. The internal entry points take plain values and getter/setter lambdas,
 * wrap each in LambdaMutableState and hand them to private composables. Those composables touch
 * state only through the small accessor functions at the end. On Save, input is checked, a
 * DesktopAnnouncement is built and either appended or swapped in by id, the whole list goes to
 * DesktopStorage, a status message is set and the editor closes. Whether an item is new or edited
 * depends only on whether editId holds null.
 */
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
 * Does all its work on click and nothing at composition. readEditId is called several times in one
 * click, and every branch assumes it returns the same id each time.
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
    // The order matters here: items is written first and then read back for saveAnnouncements, so
    // storage gets the updated list only if items returns the value just written.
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
            filePath = readEPath(ePath).trim(),
            section = currentSection,
            category = category,
            defaultScheduleTime = when {
                // Only default extras carry a default time; custom items always store an empty one
                // and keep their time in customScheduleTime.
                category != "DEFAULT_EXTRA" -> ""
                // For example, a new default extra entered with 08:30 gets defaultScheduleTime
                // 08:30 and customScheduleTime empty. Editing that item and entering 09:15 keeps
                // 08:30 as the default and stores 09:15 as the custom time.
                readEditId(editId) == null -> readESchedule(eSchedule).trim()
                else -> previous?.defaultScheduleTime ?: ""
            },
            customScheduleTime = when {
                // A new default extra keeps customScheduleTime empty, so its entered time counts only as
                // the default. Editing any item stores the entered time here, and an empty field
                // clears it.
                category == "DEFAULT_EXTRA" && readEditId(editId) == null -> ""
                else -> readESchedule(eSchedule).trim()
            },
            repeatCount = 2,
            enabled = previous?.enabled ?: true,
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

/**
 * Closes the editor without touching items, status or the field values.
 */
@Composable
private fun closeEditorButton(showEditor: MutableState<Boolean>) {
    TextButton(onClick = { setShowEditor(showEditor, false) }) { Text("Cancel") }
}

@Composable
private fun editorTitle(editId: MutableState<String?>) {
    // A null editId means a new item is being added.
    Text(if (readEditId(editId) == null) "Add Announcement" else "Edit Announcement")
}

@Composable
private fun editorFields(
    currentSection: String,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    eSchedule: MutableState<String>,
) {
    // Each field writes back on every keystroke through its setter, so Save reads whatever is in
    // the fields at the moment it is clicked.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = readETitle(eTitle), onValueChange = { setETitle(eTitle, it) }, label = { Text("Title") })
        OutlinedTextField(value = readEPath(ePath), onValueChange = { setEPath(ePath, it) }, label = { Text("Audio Path") })
        OutlinedTextField(value = readESchedule(eSchedule), onValueChange = { setESchedule(eSchedule, it) }, label = { Text("Time HH:mm") })
        // Section and repeat count are shown but can't be edited here. Save always writes the
        // current section and repeatCount = 2.
        Text("Section: $currentSection | Repeat fixed: 2")
    }
}

// The editor's parts as DesktopApp calls them; the field values come in as plain values.

@Composable
internal fun editorSaveButton(
    showingDefault: Boolean,
    currentSection: String,
    storage: DesktopStorage,
    eTitle: String,
    ePath: String,
    status: () -> String,
    setStatus: (String) -> Unit,
    eSchedule: String,
    items: () -> List<DesktopAnnouncement>,
    setItems: (List<DesktopAnnouncement>) -> Unit,
    editId: () -> String?,
    setEditId: (String?) -> Unit,
    setShowEditor: (Boolean) -> Unit,
) {
    // Title, path and schedule are wrapped with a getter only, because saveButton only reads them.
    // Status, items and showEditor are changed through the setters passed in here.
    saveButton(
        showingDefault = showingDefault,
        currentSection = currentSection,
        storage = storage,
        eTitle = LambdaMutableState({ eTitle }),
        ePath = LambdaMutableState({ ePath }),
        status = LambdaMutableState(status, setStatus),
        eSchedule = LambdaMutableState({ eSchedule }),
        items = LambdaMutableState(items, setItems),
        editId = LambdaMutableState(editId, setEditId),
        // The save button is only composed while the editor is shown.
        showEditor = LambdaMutableState({ true }, setShowEditor),
    )
}

@Composable
internal fun editorCancelButton(showEditor: () -> Boolean, setShowEditor: (Boolean) -> Unit) {
    // Cancel routes through setShowEditor(false). The showEditor getter is not read by
    // closeEditorButton.
    closeEditorButton(LambdaMutableState(showEditor, setShowEditor))
}

@Composable
internal fun editorTitle(editId: String?) {
    // The id is wrapped only so the shared heading logic can test it for null.
    editorTitle(LambdaMutableState({ editId }))
}

@Composable
internal fun editorText(
    currentSection: String,
    eTitle: String,
    setETitle: (String) -> Unit,
    ePath: String,
    setEPath: (String) -> Unit,
    eSchedule: String,
    setESchedule: (String) -> Unit,
) {
    // Each value is paired with its setter, so typing flows back to the caller's state and arrives
    // here again as the new plain value.
    editorFields(
        currentSection = currentSection,
        eTitle = LambdaMutableState({ eTitle }, setETitle),
        ePath = LambdaMutableState({ ePath }, setEPath),
        eSchedule = LambdaMutableState({ eSchedule }, setESchedule),
    )
}

/**
 * Every read and write of editor state above goes through these one-line accessors on
 * MutableState.value.
 */
private fun readETitle(eTitle: MutableState<String>): String = eTitle.value

private fun readEPath(ePath: MutableState<String>): String = ePath.value

private fun readESchedule(eSchedule: MutableState<String>): String = eSchedule.value

private fun readItems(items: MutableState<List<DesktopAnnouncement>>): List<DesktopAnnouncement> = items.value

private fun readEditId(editId: MutableState<String?>): String? = editId.value

/**
 * Replaces the whole list instead of changing it in place, so the holder gets a new list value.
 */
private fun writeItems(items: MutableState<List<DesktopAnnouncement>>, value: List<DesktopAnnouncement>) { items.value = value }

private fun setStatus(status: MutableState<String>, value: String) { status.value = value }

/**
 * Both buttons call this with false to close the editor.
 */
private fun setShowEditor(showEditor: MutableState<Boolean>, value: Boolean) { showEditor.value = value }

private fun setETitle(eTitle: MutableState<String>, value: String) { eTitle.value = value }

private fun setEPath(ePath: MutableState<String>, value: String) { ePath.value = value }

private fun setESchedule(eSchedule: MutableState<String>, value: String) { eSchedule.value = value }
