/*
 * Drives DesktopApp through the controls on an item's card: Play, Stop and Resume, the Details
 * menu's Remove and Delete, and Set Default. Each test first writes its items to a fresh home,
 * then checks the texts on screen and, where it matters, what storage holds once the UI has
 * closed.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AnnouncementCardTest {

    /**
     * Builds a DEFAULT_EXTRA item with a fixed id, so storage can be checked by id later; the
     * custom time stays empty unless one is given.
     */
    private fun defaultItem(id: String, title: String, default: String, custom: String = "") = DesktopAnnouncement(
        id = id, title = title, filePath = voiceMp3, category = "DEFAULT_EXTRA",
        defaultScheduleTime = default, customScheduleTime = custom,
    )

    @Test
    fun playPausesResumesAndStopsFromTheCard() {
        freshHome(listOf(defaultItem("bell", "Bell", "08:00")))
        // The output is cleared first, so soundPlayed sees only samples from this run.
        soundOutput.delete()
        runComposeUiTest {
            setContent { DesktopApp() }
            onNodeWithText("Play").performClick()
            waitUntil(timeoutMillis = 10_000) { soundPlayed() }
            // While it plays, the play button reads Stop and pauses the sequence.
            onAllNodesWithText("Stop")[0].performClick()
            onNodeWithText("Paused: Bell").assertExists()
            // Cleared again, so the wait after Resume proves that new sound was played, not sound
            // left from the first play.
            soundOutput.delete()
            onNodeWithText("Resume").performClick()
            waitUntil(timeoutMillis = 10_000) { soundPlayed() }
            // After Resume two Stop buttons show; pressing the second ends playback, and Play
            // comes back.
            assertEquals(2, onAllNodesWithText("Stop").fetchSemanticsNodes().size)
            onAllNodesWithText("Stop")[1].performClick()
            onNodeWithText("Stopped").assertExists()
            onNodeWithText("Play").assertExists()
        }
    }

    @Test
    fun menuRemoveAndDeleteTakeItemsOutOfListAndStorage() {
        freshHome(listOf(defaultItem("a", "Assembly", "08:00"), defaultItem("b", "Break", "09:00"), defaultItem("c", "Close", "10:00")))
        runComposeUiTest {
            setContent { DesktopApp() }
            onAllNodesWithText("Details")[0].performClick()
            onAllNodesWithText("Details").onLast().performClick()
            onNodeWithText("Details opened: Assembly").assertExists()
            onAllNodesWithText("Details")[0].performClick()
            // Remove takes out Assembly, so the first Details now belongs to Break, which Delete
            // then takes out.
            onNodeWithText("Remove").performClick()
            onNodeWithText("Removed: Assembly").assertExists()
            onAllNodesWithText("Details")[0].performClick()
            onNodeWithText("Delete").performClick()
            onNodeWithText("Deleted: Break").assertExists()
            assertTrue(onAllNodesWithText("Assembly").fetchSemanticsNodes().isEmpty())
            assertTrue(onAllNodesWithText("Break").fetchSemanticsNodes().isEmpty())
        }
        // Checked after the UI has closed: only c is left in storage, so both Remove and Delete
        // saved the list.
        assertEquals(listOf("c"), storedItems().map { it.id })
    }

    @Test
    fun setDefaultDropsTheCustomTime() {
        freshHome(listOf(defaultItem("a", "Assembly", "08:00", custom = "11:45")))
        runComposeUiTest {
            setContent { DesktopApp() }
            onNodeWithText("Schedule: 11:45").assertExists()
            onNodeWithText("Details").performClick()
            onNodeWithText("Set Default").performClick()
            onNodeWithText("Schedule: 08:00").assertExists()
        }
        // Storage must hold an empty custom time, not a copy of the default.
        assertEquals("", storedItems().single().customScheduleTime)
    }
}
