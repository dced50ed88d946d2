/*
 * Runs the app without its window: a background thread wakes at each minute, re-reads settings and
 * saved announcements, and plays at most one announcement that is due. Where the platform supports
 * a tray, an icon offers starting the installed launcher or exiting. Because both sources are read
 * again on every pass, edits made elsewhere take effect from the next minute. The calling thread
 * waits on the scheduler, so the process lives until Exit ends it.
 */
package com.lorvator.rmsannouncer.desktop

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.serialization.json.jsonPrimitive

internal fun runAutoStartBackgroundMode() {
    val storage = DesktopStorage()
    val player = SequencePlayer()
    val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    val running = AtomicBoolean(true)
    val playedKeys = linkedSetOf<String>()

    val scheduler = thread(start = true, name = "rms-autoplay-bg") {
        while (running.get()) {
            val settings = storage.readSettings()
            // Only the strings "true" and "false" parse, so a missing key or any other value
            // leaves auto-play on.
            val autoPlay = settings["autoPlayEnabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true
            if (autoPlay) {
                val now = LocalTime.now().format(timeFmt)
                val date = LocalDate.now().toString()
                // A missing path becomes an empty string, which is passed to the player as it is.
                val chime = settings["prefixPath"]?.jsonPrimitive?.content.orEmpty()
                val afterChime = settings["suffixPath"]?.jsonPrimitive?.content.orEmpty()
                val endTune = settings["endTunePath"]?.jsonPrimitive?.content.orEmpty()
                val due = storage.loadAnnouncements().filter { isDueAt(now, it) }.sortedWith(dueOrder())
                // One key per day, announcement and minute, so each slot plays at most once
                val next = due.firstOrNull { playedKeys.add("$date:${it.id}:$now") }
                if (next != null) {
                    player.play(next.filePath, 2, chime, afterChime, endTune)
                }
            }
            // Sleeping to the start of the next minute keeps each pass inside its own minute, so the
            // time that reading and playback take never skips a slot.
            Thread.sleep(60_000 - System.currentTimeMillis() % 60_000)
        }
    }

    // Without tray support no menu is built, so nothing in this function ends the loop and the
    // process runs until it is stopped from outside.
    if (SystemTray.isSupported()) {
        val tray = SystemTray.getSystemTray()
        val menu = PopupMenu()
        val openItem = MenuItem("Open RMS Announcer")
        val exitItem = MenuItem("Exit")
        val icon = TrayIcon(createTrayImage(), "RMS Announcer", menu).apply {
            isImageAutoSize = true
        }
        openItem.addActionListener {
            val launcher = resolveInstalledLauncherPath()
            if (launcher.isNotBlank()) {
                // A failure to start the launcher is swallowed, so the menu item simply does
                // nothing.
                runCatching { ProcessBuilder(launcher).start() }
            }
        }
        exitItem.addActionListener {
            running.set(false)
            player.stop()
            // Errors from removing the icon are ignored so that Exit still reaches exitProcess.
            runCatching { tray.remove(icon) }
            exitProcess(0)
        }
        menu.add(openItem)
        menu.add(exitItem)
        runCatching { tray.add(icon) }
    }

    // Without this join the function would return right after setting up the tray.
    scheduler.join()
}

// Due items are taken in the window list's order: by time, then by title.
private fun dueOrder(): Comparator<DesktopAnnouncement> =
    compareBy<DesktopAnnouncement> { sortMinutes(it.effectiveSchedule()) ?: Int.MAX_VALUE }.thenBy { it.title.lowercase() }
