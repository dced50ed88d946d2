/*
 * Checks the announcement editor in DesktopApp: adding a default-tab item, with its validation
 * messages, and editing an existing item from its menu. The saved results are read back from
 * storage after the UI run.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class EditorTest {

    /**
     * Finds a node that accepts text input and carries the given label text; the tests use Title,
     * Audio Path and Time HH:mm.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    @Test
    fun addingRefusesMissingFieldsAndBadTimesThenSavesADefaultItem() {
        // The existing item is in section NMA, while the new one is expected to land in MA-1.
        freshHome(listOf(DesktopAnnouncement(title = "Elsewhere", filePath = voiceMp3, section = "NMA")))
        runComposeUiTest {
            setContent { DesktopApp() }
            onNodeWithText("Add Default MP3").performClick()
            onNodeWithText("Add Announcement").assertExists()
            // Saving with nothing filled in must fail on the required fields before any time
            // check.
            onNodeWithText("Save").performClick()
            onNodeWithText("Title and path required.").assertExists()
            field("Title").performTextInput("Fire Drill")
            field("Audio Path").performTextInput(voiceMp3)
            // 9am is not HH:mm, so Save shows the error and the dialog stays open.
            field("Time HH:mm").performTextInput("9am")
            onNodeWithText("Save").performClick()
            onNodeWithText("Schedule must be HH:mm.").assertExists()
            onNodeWithText("Add Announcement").assertExists()
            field("Time HH:mm").performTextReplacement("10:05")
            onNodeWithText("Save").performClick()
            onNodeWithText("Saved: Fire Drill").assertExists()
            assertEquals(0, onAllNodesWithText("Add Announcement").fetchSemanticsNodes().size)
            onNodeWithText("Schedule: 10:05").assertExists()
        }
        val saved = storedItems().single { it.title == "Fire Drill" }
        // An item added from the default tab stores its time as defaultScheduleTime, leaves the
        // custom time empty and goes into section MA-1.
        assertEquals(listOf("MA-1", "DEFAULT_EXTRA", "10:05", ""), listOf(saved.section, saved.category, saved.defaultScheduleTime, saved.customScheduleTime))
    }

    @Test
    fun editingADefaultItemFromTheMenuKeepsItsDefaultTimeAndItsDisabledState() {
        // The item starts disabled and has only a default time, 08:30.
        freshHome(listOf(DesktopAnnouncement(id = "m", title = "Morning", filePath = voiceMp3, category = "DEFAULT_EXTRA", defaultScheduleTime = "08:30", enabled = false)))
        runComposeUiTest {
            setContent { DesktopApp() }
            onNodeWithText("Details").performClick()
            // Here the Set Enabled entry opens the editor, filled in from the item.
            onNodeWithText("Set Enabled").performClick()
            onNodeWithText("Edit Announcement").assertExists()
            field("Title").assert(hasText("Morning"))
            field("Time HH:mm").assert(hasText("08:30")).performTextReplacement("09:10")
            onNodeWithText("Save").performClick()
            onNodeWithText("Updated: Morning").assertExists()
            onNodeWithText("Schedule: 09:10").assertExists()
        }
        val edited = storedItems().single()
        // The edit stores the new time as the custom time and keeps the id, the default time and
        // the disabled flag.
        assertEquals(listOf("m", "08:30", "09:10", false), listOf(edited.id, edited.defaultScheduleTime, edited.customScheduleTime, edited.enabled))
    }
}
