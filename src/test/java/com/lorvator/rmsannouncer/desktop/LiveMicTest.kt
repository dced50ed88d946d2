/*
 * Opens the MIC dialog in DesktopApp and starts the live mic. It waits until the level bar shows a
 * fill and sound has reached the output, then stops the mic and closes the dialog.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class LiveMicTest {

    /** The level bar lies 8 dp below "Mic Level"; it is filled when its left end differs from its right end. */
    private fun ComposeUiTest.levelBarFilled(): Boolean {
        val dialog = onNode(isDialog())
        val box = dialog.fetchSemanticsNode().boundsInRoot
        val label = onNodeWithText("Mic Level").fetchSemanticsNode().boundsInRoot
        val pixels = dialog.captureToImage().toPixelMap()
        // Positions are taken relative to the dialog, because the capture starts at its corner; dp
        // are turned into pixels with the test's density.
        val y = (label.bottom - box.top + 13 * density.density).toInt()
        // The left sample is 2 px inside the label's left edge; the right sample is the same
        // distance from the dialog's right edge.
        val left = (label.left - box.left).toInt() + 2
        val right = (box.right - label.left).toInt() - 2
        return pixels[left, y] != pixels[right, y]
    }

    @Test
    fun micStartsWithARisingLevelAndStops() {
        freshHome(listOf(DesktopAnnouncement(title = "Bell", filePath = voiceMp3)))
        soundOutput.delete()
        runComposeUiTest {
            setContent { DesktopApp() }
            onNodeWithText("MIC").performClick()
            // The dialog opens idle with noise cancellation on; starting the mic switches the main
            // button to MIC ON.
            onNodeWithText("Status: Idle").assertExists()
            onNodeWithText("Noise Cancellation: Enabled").assertExists()
            onNodeWithText("Start Mic").performClick()
            onNodeWithText("Status: Running").assertExists()
            onNodeWithText("MIC ON").assertExists()
            waitUntil(timeoutMillis = 10_000) { levelBarFilled() && soundPlayed() }
            onNodeWithText("Stop Mic").performClick()
            onNodeWithText("Status: Idle").assertExists()
            onNodeWithText("Close").performClick()
            onNodeWithText("Live mic stopped.").assertExists()
            onNodeWithText("MIC").assertExists()
        }
    }
}
