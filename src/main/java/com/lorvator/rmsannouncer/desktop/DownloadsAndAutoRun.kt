/*
 * Downloads a remote file and keeps it only if its header looks like MP3 data, checks and converts
 * "HH:mm" times, registers a Windows launcher to run at login, and builds a tray icon. A download
 * that returns an HTML or plain-text page gets one retry, using a confirmation URL pulled from
 * that page. Auto-run finds the installed GUI executable, prefers a sibling "autostart"
 * executable, and saves both paths in a folder under the user's home. It then writes a registry
 * Run value, and only if that fails, creates a Startup-folder shortcut.
 */
package com.lorvator.rmsannouncer.desktop

import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Needs at least 64 bytes, then a leading "ID3" tag or an MPEG frame sync (0xFF followed by a byte
 * with its top three bits set); any read error gives false.
 */
private fun looksLikeMp3(file: File): Boolean {
  if (!file.exists() || file.length() < 64) return false
  return runCatching {
    FileInputStream(file).use { input ->
      val header = ByteArray(12)
      val read = input.read(header)
      // Fewer than three bytes read is too little to test either signature.
      if (read < 3) return@runCatching false
      // ID3 tag or an MPEG frame sync word
      header[0] == 'I'.code.toByte() && header[1] == 'D'.code.toByte() && header[2] == '3'.code.toByte() ||
        (header[0] == 0xFF.toByte() && (header[1].toInt() and 0xE0) == 0xE0)
    }
  }.getOrDefault(false)
}

/**
 * Returns true only when a 2xx response leaves a file that passes looksLikeMp3; every exception,
 * including a connection failure, becomes false.
 */
private fun downloadRemoteBlocking(url: String, target: File): Boolean {
    target.parentFile?.mkdirs()
    return try {
        var conn = downloadRemoteBlockingOpen(url)
        var code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            return false
        }
        val contentType = conn.contentType.orEmpty().lowercase()
        // A text reply is taken as an intermediate page: the id query parameter comes from the
        // original URL, so "...?id=abc&export=download" gives "abc". With no id or no confirmation
        // URL, the method fails.
        if (contentType.contains("text/html") || contentType.contains("text/plain")) {
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val fileId = Regex("[?&]id=([^&]+)").find(url)?.groupValues?.getOrNull(1).orEmpty()
            val confirmUrl =
                if (fileId.isNotBlank()) extractDriveConfirmUrl(html, fileId) else null
            if (confirmUrl.isNullOrBlank()) return false
            conn = downloadRemoteBlockingOpen(confirmUrl)
            code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return false
            }
        }
        // REPLACE_EXISTING overwrites any earlier file at the target.
        conn.inputStream.use { input ->
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        conn.disconnect()
        // Bytes that are not MP3 are removed, so no failed download stays on disk.
        if (!looksLikeMp3(target)) {
            target.delete()
            return false
        }
        true
    } catch (_: Throwable) {
        false
    }
}

/**
 * Skips the network when the target already exists and passes the header check, and runs the
 * blocking download on the IO dispatcher.
 */
internal suspend fun downloadRemote(url: String, target: File): Boolean = withContext(Dispatchers.IO) {
    if (target.exists() && looksLikeMp3(target)) {
        true
    } else {
        downloadRemoteBlocking(url, target)
    }
}

/**
 * Hour and minute must each be two digits: "07:30" passes, while "7:30" and "07:3" fail.
 */
internal fun isValidTime(value: String): Boolean {
    return try {
        LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm"))
        true
    } catch (_: Throwable) {
        false
    }
}

/**
 * Yields minutes since midnight for sorting: "13:45" gives 13*60+45 = 825, and an invalid time
 * gives null.
 */
internal fun sortMinutes(time: String): Int? {
    if (!isValidTime(time)) {
        return null
    }
    val t = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm"))
    return t.hour * 60 + t.minute
}

/**
 * Tries three sources in order: the jpackage app-path property, then the running process's own
 * .exe, then the saved GUI path. Each must name an existing .exe, and the method returns "" when
 * none does.
 */
internal fun resolveInstalledLauncherPath(): String {
    val jpackagePath = System.getProperty("jpackage.app-path").orEmpty().trim()
    if (jpackagePath.endsWith(".exe", ignoreCase = true) && File(jpackagePath).exists()) {
        return File(jpackagePath).canonicalPath
    }
    val procPathRaw = ProcessHandle.current().info().command().orElse("").trim()
    if (procPathRaw.isNotBlank()) {
        // Slashes are turned into backslashes so the suffix and "\gradle\" checks work whichever
        // separator the command uses. This excludes java.exe and javaw.exe runs, which are not the
        // packaged launcher.
        val normalized = procPathRaw.replace('/', '\\')
        val lower = normalized.lowercase()
        val looksLikeIde =
            lower.endsWith("\\java.exe") ||
                lower.endsWith("\\javaw.exe") ||
                lower.contains("\\gradle\\")
        if (!looksLikeIde && normalized.endsWith(".exe", ignoreCase = true)) {
            val procPath = File(normalized)
            if (procPath.exists()) return procPath.canonicalPath
        }
    }
    val persistedGui = File(File(System.getProperty("user.home"), ".rms-announcer-desktop"), "gui_launcher_path.txt")
    if (persistedGui.isFile) {
        val p = persistedGui.readText().trim()
        if (p.endsWith(".exe", ignoreCase = true) && File(p).exists()) {
            return File(p).canonicalPath
        }
    }
    return ""
}

/**
 * Picks the first .exe in the GUI launcher's folder whose name contains "autostart". listFiles
 * gives no fixed order, so with several matches any one may be chosen. Otherwise it uses the saved
 * path, or returns "".
 */
private fun resolveAutostartLauncherPath(mainLauncherPath: String): String {
    if (mainLauncherPath.isBlank()) return ""
    val mainExe = File(mainLauncherPath)
    val parent = mainExe.parentFile ?: return ""
    val sibling = parent.listFiles()
        ?.firstOrNull { it.isFile && it.name.endsWith(".exe", ignoreCase = true) && it.name.contains("autostart", ignoreCase = true) }
    if (sibling != null) return sibling.canonicalPath
    val persisted = File(File(System.getProperty("user.home"), ".rms-announcer-desktop"), "autostart_launcher_path.txt")
    if (persisted.isFile) {
        val p = persisted.readText().trim()
        if (p.endsWith(".exe", ignoreCase = true) && File(p).exists()) {
            return File(p).canonicalPath
        }
    }
    return ""
}

/**
 * Blank paths are not written, so earlier saved values remain, and write failures are ignored.
 */
private fun persistLauncherPathsForAutostart(guiExe: String, autostartExe: String) {
    val persistDir = File(System.getProperty("user.home"), ".rms-announcer-desktop")
    persistDir.mkdirs()
    if (guiExe.isNotBlank()) {
        runCatching { File(persistDir, "gui_launcher_path.txt").writeText(guiExe) }
    }
    if (autostartExe.isNotBlank()) {
        runCatching { File(persistDir, "autostart_launcher_path.txt").writeText(autostartExe) }
    }
}

/**
 * Uses /f to overwrite the value without a prompt. The output is read before waitFor so a full
 * pipe cannot stall the process, and success means exit code 0.
 */
private fun windowsAddRunKey(value: String): Boolean =
    runCatching {
        val p = ProcessBuilder(
            "reg",
            "add",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
            "/v",
            "RMSAnnouncerDesktop",
            "/t",
            "REG_SZ",
            "/d",
            value,
            "/f",
        ).redirectErrorStream(true).start()
        p.inputStream.bufferedReader().use { it.readText() }
        p.waitFor() == 0
    }.getOrDefault(false)

private fun windowsStartupShortcut(targetExe: String, arguments: String) {
    // Doubling single quotes escapes them inside the PowerShell single-quoted literals below.
    val escTarget = targetExe.replace("'", "''")
    val escArgs = arguments.replace("'", "''")
    val script =
        "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(([Environment]::GetFolderPath('Startup') + '\\RMS Announcer Autostart.lnk')); " +
            "\$s.TargetPath = '$escTarget'; " +
            "\$s.Arguments = '$escArgs'; " +
            "\$s.Save()"
    // The exit code and any failure are ignored, so the caller cannot tell whether the shortcut
    // was made.
    runCatching {
        ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", script)
            .redirectErrorStream(true)
            .start()
            .waitFor()
    }
}

/**
 * Does nothing on other operating systems or when no GUI launcher is found. Paths are saved before
 * registering, so later lookups can fall back on them.
 */
internal fun configureAutoRunForInstalledMsi() {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    if (!os.contains("windows")) return
    val guiPath = resolveInstalledLauncherPath()
    if (guiPath.isBlank()) return
    val autostartPath = resolveAutostartLauncherPath(guiPath)
    persistLauncherPathsForAutostart(guiPath, autostartPath)
    val useDedicatedAutostart = autostartPath.isNotBlank() && File(autostartPath).exists()
    // Quotes keep paths with spaces as one command. The dedicated launcher runs with no arguments,
    // while the GUI launcher gets --autostart.
    val runValue = if (useDedicatedAutostart) {
        "\"$autostartPath\""
    } else {
        "\"$guiPath\" --autostart"
    }
    // The shortcut is a fallback used only when the registry write fails, with the same target and
    // arguments.
    val regOk = windowsAddRunKey(runValue)
    if (!regOk) {
        val target = if (useDedicatedAutostart) autostartPath else guiPath
        val args = if (useDedicatedAutostart) "" else "--autostart"
        windowsStartupShortcut(target, args)
    }
}

/**
 * Returns a 16x16 ARGB image, scaled from the app icon when one decodes; otherwise it draws a
 * purple rounded square with a white "R".
 */
internal fun createTrayImage(): BufferedImage {
    val iconBytes = readAppIconBytes()
    if (iconBytes != null) {
        runCatching {
            val source = ImageIO.read(iconBytes.inputStream())
            val scaled = source.getScaledInstance(16, 16, Image.SCALE_SMOOTH)
            val out = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
            val g2d = out.createGraphics()
            g2d.drawImage(scaled, 0, 0, null)
            g2d.dispose()
            // runCatching is inline, so this returns from createTrayImage. A decode failure (for
            // example a null image) falls through to the drawn icon.
            return out
        }
    }
    val size = 16
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g2d = image.createGraphics()
    g2d.color = Color(98, 0, 238)
    g2d.fillRoundRect(0, 0, size, size, 6, 6)
    g2d.color = Color.WHITE
    g2d.drawString("R", 5, 12)
    g2d.dispose()
    return image
}
