/*
 * Checks the main window of DesktopApp: which items each section and tab lists and in what order,
 * that the Auto Play switch is saved at once and read back on the next launch, and that due items
 * play only when Auto Play is on. Items are written to a fresh home before each launch.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {

    /**
     * Builds an item for a given section and category; an empty time means that time is not set.
     */
    private fun item(title: String, section: String, category: String, default: String = "", custom: String = "") =
        DesktopAnnouncement(
            title = title, filePath = voiceMp3, section = section, category = category,
            defaultScheduleTime = default, customScheduleTime = custom,
        )

    @Test
    fun eachSectionAndTabShowsOnlyItsItemsByTimeThenTitle() {
        freshHome(
            listOf(
                item("Zeta Bell", "MA-1", "DEFAULT_EXTRA", default = "09:00"),
                item("Alpha Bell", "MA-1", "DEFAULT_EXTRA", default = "09:00"),
                item("Early Bell", "MA-1", "DEFAULT_EXTRA", default = "10:00", custom = "07:00"),
                item("Own Notice", "MA-1", "CUSTOM", custom = "08:00"),
                item("Second Floor", "MA-2", "DEFAULT_EXTRA", default = "11:00"),
                item("Night Notice", "NMA", "CUSTOM", custom = "21:00"),
            ),
        )
        runComposeUiTest {
            setContent { DesktopApp() }
            for (control in listOf("Auto Play", "Refresh", "MIC", "MA-1", "MA-2", "NMA", "Default", "Custom", "Ready")) {
                onNodeWithText(control).assertExists()
            }
            // Lists the titles on screen from top to bottom; titles that are not shown are dropped
            // first.
            fun titles() = listOf("Early Bell", "Alpha Bell", "Zeta Bell", "Own Notice", "Second Floor", "Night Notice")
                .filter { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
                .sortedBy { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            // Default tab of MA-1: the 07:00 item comes first, then the two 09:00 items by title,
            // Alpha before Zeta; the CUSTOM item and other sections are left out.
            assertEquals(listOf("Early Bell", "Alpha Bell", "Zeta Bell"), titles())
            onNodeWithText("Add Default MP3").assertExists()
            onNodeWithText("Custom").performClick()
            assertEquals(listOf("Own Notice"), titles())
            onNodeWithText("Add Custom MP3").assertExists()
            onNodeWithText("MA-2").performClick()
            // The Custom tab stays selected when the section changes, and MA-2 has no CUSTOM item,
            // so the list is empty.
            assertEquals(emptyList<String>(), titles())
            onNodeWithText("Default").performClick()
            assertEquals(listOf("Second Floor"), titles())
            onNodeWithText("NMA").performClick()
            onNodeWithText("Custom").performClick()
            assertEquals(listOf("Night Notice"), titles())
        }
    }

    @Test
    fun autoPlaySwitchIsSavedAtOnce() {
        val home = freshHome(autoPlay = true)
        runComposeUiTest {
            setContent { DesktopApp() }
            onNode(isToggleable()).assertIsOn().performClick()
            onNode(isToggleable()).assertIsOff()
        }
        // Turning the switch off must already show in settings.json before the second launch reads
        // it.
        assertTrue(settingsText(home).contains("\"autoPlayEnabled\": false"))
        runComposeUiTest {
            setContent { DesktopApp() }
            onNode(isToggleable()).assertIsOff()
        }
    }

    @Test
    fun enabledItemPlaysAtItsMinuteOnlyWithAutoPlayOn() {
        val minute = currentMinute()
        val due = listOf(item("Due Bell", "MA-1", "CUSTOM", custom = minute))
        // With Auto Play off, a due item must not play; after the UI settles, no output file
        // exists.
        freshHome(due, autoPlay = false)
        soundOutput.delete()
        runComposeUiTest {
            setContent { DesktopApp() }
            waitForIdle()
            onNodeWithText("Ready").assertExists()
        }
        assertTrue(!soundOutput.exists())

        // A disabled item due in the same minute is added; the status must still name only Due
        // Bell.
        freshHome(due + item("Off Bell", "MA-1", "CUSTOM", custom = minute).copy(enabled = false), autoPlay = true)
        runComposeUiTest {
            setContent { DesktopApp() }
            waitUntil(timeoutMillis = 5_000) { soundPlayed() }
            onNodeWithText("Auto play: Due Bell at $minute").assertExists()
        }
    }
}
