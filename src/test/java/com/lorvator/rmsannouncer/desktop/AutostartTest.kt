package com.lorvator.rmsannouncer.desktop

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AutostartTest {

    /** Waits until the sound stand-in's output stops growing, so the next check hears only new sound. */
    private fun waitForSilence() {
        // -1 never equals a file length, so the loop runs at least once. It returns once two reads
        // 1.5 s apart agree.
        var size = -1L
        while (soundOutput.length() != size) {
            size = soundOutput.length()
            Thread.sleep(1_500)
        }
    }

    @Test
    fun backgroundModePlaysTheDueItemNowAndTheNextOneAtItsMinutesStart() {
        val minute = currentMinute()
        // Starting a few seconds into the minute tells a pass at the next minute's start from one
        // a full minute after this one.
        if (LocalTime.now().second < 5) Thread.sleep(5_000)
        val format = DateTimeFormatter.ofPattern("HH:mm")
        val hourAgo = LocalTime.parse(minute).minusHours(1).format(format)
        val nextMinute = LocalTime.parse(minute).plusMinutes(1)
        // The item that is not due comes first in due order and has no file: were it taken, this
        // pass would play nothing.
        freshHome(
            listOf(
                DesktopAnnouncement(title = "Not Due", filePath = "/missing/not-due.mp3", customScheduleTime = hourAgo),
                DesktopAnnouncement(title = "Due", filePath = voiceMp3, customScheduleTime = minute),
                DesktopAnnouncement(title = "Next", filePath = voiceMp3, customScheduleTime = nextMinute.format(format)),
            ),
            autoPlay = true,
        )
        soundOutput.delete()
        // A daemon thread, so a main that never returns cannot keep the test JVM alive.
        thread(isDaemon = true) { main(arrayOf("--AutoStart")) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!soundPlayed() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(soundPlayed())
        // The clip plays twice in real time; let it end before listening for the next item.
        waitForSilence()
        soundOutput.delete()
        // No sound may play while the clock is still in the due item's minute, before Next's
        // minute begins.
        while (LocalTime.now().format(format) == minute) {
            assertFalse(soundPlayed())
            Thread.sleep(200)
        }
        // Gives the pass at the new minute 3 s to start sound.
        Thread.sleep(3_000)
        assertTrue(soundPlayed())
        waitForSilence()
    }
}
