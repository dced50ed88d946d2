package com.lorvator.rmsannouncer.desktop

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Gives each test a fresh home folder, so DesktopStorage reads and writes only there. The evening
 * refresh is marked done for today and the database points at a closed local port, so nothing
 * syncs unless a test asks for it; Auto Play is off unless the test turns it on.
 */
internal fun freshHome(items: List<DesktopAnnouncement> = emptyList(), autoPlay: Boolean = false): File {
    val home = Files.createTempDirectory("rms-home").toFile()
    // DesktopStorage is created after this line, so it resolves its folder under the temp home.
    System.setProperty("user.home", home.path)
    // Port 1 on loopback normally refuses connections, so sync fails fast.
    System.setProperty("rms.realtimeDbUrl", "http://127.0.0.1:1")
    persistSettings(DesktopStorage(), "", "", "", true, autoPlay, LocalDate.now().toString())
    if (items.isNotEmpty()) DesktopStorage().saveAnnouncements(items)
    return home
}

internal fun storedItems(): List<DesktopAnnouncement> = DesktopStorage().loadAnnouncements()

internal fun settingsText(home: File): String = File(home, ".rms-announcer-desktop/settings.json").readText()

/** Where the sound device's stand-in (stubs/alsa) writes what is played; the build sets it. */
internal val soundOutput = File(System.getenv("RMS_ALSA_OUT") ?: "/tmp/rms-alsa-out.raw")

/** True once the stand-in has received samples that are not silence. */
internal fun soundPlayed(): Boolean =
    soundOutput.isFile && soundOutput.readBytes().any { it != 0.toByte() }

internal val voiceMp3 = File("stubs/realtime-db/audio/shift-change.mp3").absolutePath

/** The current minute, waiting first when it is about to end, so a test finishes inside it. */
internal fun currentMinute(): String {
    // At second 52 this sleeps 9 seconds and lands at second 1 of the next minute, which leaves
    // about 50 seconds for the test.
    if (LocalTime.now().second >= 50) Thread.sleep((61 - LocalTime.now().second) * 1000L)
    return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
}

/** A local HTTP server on a free port that answers GETs from [files] (path to body), 404 otherwise. */
internal fun serve(files: (port: Int) -> Map<String, ByteArray>): HttpServer {
    // Port 0 lets the OS pick a free port; backlog 0 uses the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val bodies = files(server.address.port)
    server.createContext("/") { exchange ->
        val body = bodies[exchange.requestURI.path]
        val type = if (exchange.requestURI.path.endsWith(".mp3")) "audio/mpeg" else "application/json"
        exchange.responseHeaders.add("Content-Type", type)
        // A length of -1 sends no body, while 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        // Closing the body stream completes the exchange, even when no body is written.
        exchange.responseBody.use { out -> body?.let { out.write(it) } }
    }
    server.start()
    return server
}
