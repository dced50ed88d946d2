package com.lorvator.rmsannouncer.desktop

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test

class AutostartTest {

    @Test
    fun backgroundModePlaysTheDueItemAndNotOneThatIsNotDue() {
        val minute = currentMinute()
        val hourAgo = LocalTime.parse(minute).minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm"))
        // The item that is not due comes first in due order and has no file: were it taken, this
        // pass would play nothing.
        freshHome(
            listOf(
                DesktopAnnouncement(title = "Not Due", filePath = "/missing/not-due.mp3", customScheduleTime = hourAgo),
                DesktopAnnouncement(title = "Due", filePath = voiceMp3, customScheduleTime = minute),
            ),
            autoPlay = true,
        )
        soundOutput.delete()
        thread(isDaemon = true) { main(arrayOf("--AutoStart")) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!soundPlayed() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(soundPlayed())
        // The clip plays twice in real time; let it end, so later tests hear only their own sound.
        var size = -1L
        while (soundOutput.length() != size) {
            size = soundOutput.length()
            Thread.sleep(1_500)
        }
    }
}
