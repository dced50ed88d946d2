package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * With --autostart, in any letter case, the app runs headless and returns without ever opening a
 * window.
 */
fun main(args: Array<String>) {
    val autoStartMode = args.any { it.equals("--autostart", ignoreCase = true) }
    if (autoStartMode) {
        runAutoStartBackgroundMode()
        return
    }
    application {
        Window(onCloseRequest = ::exitApplication) {
            DesktopApp()
        }
    }
}

/**
 * Blocks the calling thread for up to 15 s to connect plus 60 s per read, so it must not run on
 * the UI thread. Redirects are followed only within the same protocol, as HttpURLConnection does.
 */
private fun downloadRemoteBlocking(url: String): ByteArray {
    // Plain GET with fixed timeouts, following redirects.
    fun open(u: String): HttpURLConnection {
        val connection = URI.create(u).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 RMSAnnouncerDesktop")
        return connection
    }

    val connection = open(url)
    try {
        // use closes the stream and finally disconnects even when reading throws;
        // HttpURLConnection throws an IOException from inputStream on error status codes, so
        // callers never get an error page body as bytes.
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}

private fun isRemoteUrl(value: String): Boolean {
    val t = value.trim()
    return t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)
}

/**
 * A disabled announcement never matches. With a null now, an enabled one matches only if its
 * effective schedule is also null.
 */
private fun autoStartMatches(now: String?, a: DesktopAnnouncement): Boolean {
    if (!a.enabled) return false
    return a.effectiveSchedule() == now
}

@Composable
private fun DesktopApp() {
    val storage = remember { DesktopStorage() }
    val versionLabel = remember {
        val v = BuildConfig.VERSION_NAME
        "RMS Announcer Desktop $v"
    }

    var items by remember { mutableStateOf<List<DesktopAnnouncement>>(emptyList()) }
    var sectionTab by remember { mutableStateOf(0) }
    var subTab by remember { mutableStateOf(0) }
    var autoPlay by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var syncingRemote by remember { mutableStateOf(false) }
    var prefixPath by remember { mutableStateOf<String?>(null) }
    var suffixPath by remember { mutableStateOf<String?>(null) }
    var endTunePath by remember { mutableStateOf<String?>(null) }
    var liveMicNoise by remember { mutableStateOf(false) }

    var eveningAutoRefreshDate by remember { mutableStateOf<String?>(null) }

    var showEditor by remember { mutableStateOf(false) }
    var editId by remember { mutableStateOf<String?>(null) }
    var eTitle by remember { mutableStateOf("") }
    var ePath by remember { mutableStateOf("") }
    var eSchedule by remember { mutableStateOf("Adhoc") }

    var showLiveMicDialog by remember { mutableStateOf(false) }
    var liveMicActive by remember { mutableStateOf(false) }
    var liveMicLevel by remember { mutableStateOf(0f) }

    var activeId by remember { mutableStateOf<String?>(null) }
    var pausedId by remember { mutableStateOf<String?>(null) }
    var menuForId by remember { mutableStateOf<String?>(null) }

    val player = remember { SequencePlayer() }
    val liveMic = remember { LiveMicBroadcaster() }

    // Runs once when DesktopApp enters composition. The list always starts from the demo
    // announcements; only the settings come from storage.
    LaunchedEffect(Unit) {
        items = demoDesktopAnnouncements()
        val s = storage.readSettings()
        // Blank paths load as null, so an empty saved value means no prefix clip.
        prefixPath = s["prefixPath"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        suffixPath = s["suffixPath"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        endTunePath = s["endTunePath"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        // toBooleanStrictOrNull accepts only exactly "true" or "false"; anything else, or a
        // missing key, falls back to false.
        liveMicNoise = s["liveMicNoise"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        autoPlay = s["autoPlayEnabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        eveningAutoRefreshDate = s["eveningAutoRefreshDate"]?.jsonPrimitive?.content
    }

    // Writes all six keys every time, so any setting change rewrites the whole file with the
    // current values of the others.
    fun persistSettings() {
        storage.writeSettings(
            buildJsonObject {
                put("prefixPath", JsonPrimitive(prefixPath))
                put("suffixPath", JsonPrimitive(suffixPath))
                put("endTunePath", JsonPrimitive(endTunePath))
                put("liveMicNoise", JsonPrimitive(liveMicNoise))
                put("autoPlayEnabled", JsonPrimitive(autoPlay))
                put("eveningAutoRefreshDate", JsonPrimitive(eveningAutoRefreshDate))
            },
        )
    }

    // Call after any direct player command so the list's highlight follows the player's own view
    // of which item is active or paused.
    fun refreshPlayback() {
        activeId = player.activeId
        pausedId = player.pausedId
    }

    // A stop report for an item other than the active one is ignored, so an older sequence
    // finishing cannot clear a newer one's highlight.
    fun setPlayingState(id: String, playing: Boolean) {
        if (playing) {
            activeId = id
            pausedId = null
        } else if (activeId == id) {
            activeId = null
        }
    }

    // Leaving the composition, including closing the window, stops all playback and the microphone
    // broadcast.
    DisposableEffect(player, liveMic) {
        onDispose {
            player.stopAll()
            liveMic.stop()
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF34C759),
            surface = Color(0xFF1C1C1E),
            background = Color(0xFF000000),
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text(versionLabel, style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Auto play")
                    // Toggling saves immediately, so the choice survives a restart.
                    Switch(
                        checked = autoPlay,
                        onCheckedChange = {
                            autoPlay = it
                            persistSettings()
                        },
                    )
                }
                Tabs(sectionTab) { sectionTab = it }

                // Only the first section has content; every other tab shows an empty box that
                // still takes the remaining height.
                when (sectionTab) {
                    0 -> Column(Modifier.weight(1f)) {
                        Tabs(subTab) { subTab = it }
                        AnnouncementList(
                            mode = if (subTab == 0) AnnouncementListMode.SCHEDULED else AnnouncementListMode.ADHOC,
                            items = items,
                            reduceMotion = false,
                            activeId = activeId,
                            pausedId = pausedId,
                            menuForId = menuForId,
                            onPlay = { a ->
                                player.play(
                                    announcement = a,
                                    files = a.effectiveAudioFiles(),
                                    autoPlayEnabled = autoPlay,
                                    onPlayingChanged = { playing ->
                                        setPlayingState(a.id, playing)
                                    },
                                )
                            },
                            onPause = { a ->
                                player.pause(a.id)
                                refreshPlayback()
                            },
                            onContinue = { a ->
                                player.start(a.id)
                                refreshPlayback()
                            },
                            onStop = { a ->
                                player.stop(a.id)
                                refreshPlayback()
                            },
                            onView = { a ->
                                eTitle = a.title
                                ePath = a.path
                                eSchedule = when (a.scheduleNorm()) {
                                    "scheduled" -> if (a.targetDateTime.isNullOrBlank()) "Daily" else a.targetDateTime
                                    "adhoc" -> "Adhoc"
                                    else -> "Disabled"
                                }
                                editId = a.id
                                showEditor = true
                                menuForId = null
                            },
                            onToggleMenu = { id -> menuForId = if (menuForId == id) null else id },
                            onDismissMenu = { menuForId = null },
                            onDelete = { a ->
                                if (activeId == a.id || pausedId == a.id) {
                                    // Only stop the player when this item is the one playing or
                                    // paused. Other items have nothing running to stop.
                                    player.stop(a.id)
                                }
                                items = items.filter { it.id != a.id }
                                menuForId = null
                                refreshPlayback()
                            },
                            onMove = { from, to -> items = moveDesktopAnnouncementInList(items, from, to) },
                            onPersist = { items = items },
                        )
                    }
                    else -> Box(Modifier.weight(1f))
                }

            }

        }
    }
}
