/*
 * Runs the remote sync of DesktopApp against a local HTTP server that is set through the
 * rms.realtimeDbUrl property. The tests cover a first launch that fills the sections from the
 * served voices, a refresh that keeps custom times and entries whose audio fails, a refresh with
 * the server down, and keys and bodies that yield no voice. A last test checks the confirm-link
 * parser for download pages. JSON files are rewritten so their links point at the test server's
 * port.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class RemoteSyncTest {

    /**
     * Root of the served files: each file's path below it becomes its URL path, and md files are
     * not served.
     */
    private val stub = File("stubs/realtime-db")

    /** The stand-in's files, with its fixed port turned into the test server's. */
    private fun stubFiles(port: Int): Map<String, ByteArray> =
        stub.walk().filter { it.isFile && it.extension != "md" }.associate { file ->
            val bytes = file.readBytes()
            "/" + file.relativeTo(stub).invariantSeparatorsPath to
                if (file.extension == "json") String(bytes).replace("127.0.0.1:8765", "127.0.0.1:$port").toByteArray() else bytes
        }

    /**
     * Waits until any text containing Sync: shows, then requires the exact text, so a different
     * outcome fails the assertion.
     */
    private fun ComposeUiTest.syncEndsWith(status: String) {
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Sync:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(status).assertExists()
    }

    @Test
    fun firstLaunchFillsTheDefaultTabsAndRefreshKeepsCustomTimesAndTheVoicesItCannotFetch() {
        val home = freshHome()
        val files = mutableMapOf<String, ByteArray>()
        // The map stays mutable, and serve looks paths up in this same map, so a file removed from
        // it later is no longer served.
        val server = serve { port -> files.apply { putAll(stubFiles(port)) } }
        System.setProperty("rms.realtimeDbUrl", "http://127.0.0.1:${server.address.port}")
        runComposeUiTest {
            setContent { DesktopApp() }
            // Four of five voices download; the per-section counts below add up to those four
            // stored items.
            syncEndsWith("Sync: 4/5 voices OK, 1 failed, prefix=true, suffix=true, endTune=true")
            val lunch = onNodeWithText("Lunch Break").fetchSemanticsNode().boundsInRoot.top
            assertTrue(lunch < onNodeWithText("Morning Assembly").fetchSemanticsNode().boundsInRoot.top)
            assertTrue(onAllNodesWithText("Special Notice").fetchSemanticsNodes().isEmpty())
            onNodeWithText("MA-2").performClick()
            onNodeWithText("Shift Change").assertExists()
            assertEquals(
                mapOf("MA-1" to 2, "MA-2" to 1, "NMA" to 1),
                storedItems().groupingBy { it.section }.eachCount().toSortedMap(),
            )
            val settings = settingsText(home)
            for (clip in listOf("prefix-prefix.mp3", "suffix-suffix.mp3", "end_tune-end_tune.mp3")) {
                assertTrue(settings.contains(clip))
            }
            val cached = File(home, ".rms-announcer-desktop/remote-cache").list()!!.toList()
            // The failed clip leaves no file in the cache.
            assertFalse(cached.any { it.startsWith("broken-clip") })

            // A time set on a synced voice stays through the next sync; a voice whose file is gone
            // from the cache and fails to download again keeps its entry.
            onNodeWithText("Details").performClick()
            onNodeWithText("Set Enabled").performClick()
            onNode(hasSetTextAction() and hasText("Time HH:mm")).performTextReplacement("14:30")
            onNodeWithText("Save").performClick()
            // Deleting Lunch Break's cached file and removing it from the server makes its next
            // download fail.
            File(home, ".rms-announcer-desktop/remote-cache").listFiles()!!.single { it.name.startsWith("lunch-break") }.delete()
            files.remove("/audio/lunch-break.mp3")
            onNodeWithText("Refresh").performClick()
            // This sync has one failure more than before, yet Lunch Break stays listed and Shift
            // Change keeps 14:30.
            syncEndsWith("Sync: 3/5 voices OK, 2 failed, prefix=true, suffix=true, endTune=true")
            onNodeWithText("Schedule: 14:30").assertExists()
            onNodeWithText("MA-1").performClick()
            onNodeWithText("Lunch Break").assertExists()

            // Without the database every voice stays, and the status says why.
            server.stop(0)
            onNodeWithText("Refresh").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Refresh").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Firebase se voices nahi mile. Check internet / DB.").assertExists()
            assertEquals(listOf("14:30"), storedItems().filter { it.title == "Shift Change" }.map { it.customScheduleTime })
            // A sync without the server changes nothing that is stored: there are still four
            // items, and the custom time holds.
            assertEquals(4, storedItems().size)
        }
    }

    @Test
    fun escapingNamesNullBodiesAndMissingSectionsYieldNoVoicesWhileOthersCount() {
        val home = freshHome()
        val server = serve { port ->
            val mp3 = "http://127.0.0.1:$port/voice.mp3"
            // MA-1 holds one key with ../ segments and one plain key; MA-2 answers with a JSON
            // null; every other path gets 404.
            mapOf(
                "/defaultVoices/MA-1.json" to """{
                    "/../../escape": {"title": "Escape", "scheduledTime": "06:00", "publicAudioUrl": "$mp3"},
                    "good": {"title": "Good Voice", "scheduledTime": "06:30", "publicAudioUrl": "$mp3"}
                }""".toByteArray(),
                "/defaultVoices/MA-2.json" to "null".toByteArray(),
                "/voice.mp3" to File(voiceMp3).readBytes(),
            )
        }
        System.setProperty("rms.realtimeDbUrl", "http://127.0.0.1:${server.address.port}")
        try {
            runComposeUiTest {
                setContent { DesktopApp() }
                // Only the plain key counts as OK; the escaping key is the one failure, while the
                // null and 404 sections add nothing.
                syncEndsWith("Sync: 1/2 voices OK, 1 failed, prefix=false, suffix=false, endTune=false")
                onNodeWithText("Good Voice").assertExists()
            }
            // The ../ segments in the key must not place a file beside the cache folder.
            assertFalse(File(home, ".rms-announcer-desktop/escape.mp3").exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun driveConfirmLinkIsTakenFromTheQueryOrTheFormField() {
        // A link in the page and a hidden confirm field both give the same download URL for id F1;
        // a page with neither gives null.
        val base = "https://drive.google.com/uc?export=download&id=F1&confirm="
        assertEquals(base + "t0k-1", extractDriveConfirmUrl("<a href=\"/uc?export=download&confirm=t0k-1&id=F1\">", "F1"))
        assertEquals(base + "x.y", extractDriveConfirmUrl("<input type=\"hidden\" name=\"confirm\" value=\"x.y\">", "F1"))
        assertNull(extractDriveConfirmUrl("<html>Too many users</html>", "F1"))
    }
}
