/*
 * Holds desktop helpers for HTTP downloads, URL detection, deciding when an announcement is due,
 * and saving settings as JSON. downloadRemoteBlocking opens its connection through
 * downloadRemoteBlockingOpen, reads it and then closes it. The functions share no state.
 */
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

// Plain GET with fixed timeouts, following redirects.
internal fun downloadRemoteBlockingOpen(u: String): HttpURLConnection {
    val connection = URI.create(u).toURL().openConnection() as HttpURLConnection
    // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
    connection.connectTimeout = 15000
    connection.readTimeout = 60000
    connection.requestMethod = "GET"
    // HttpURLConnection follows redirects only within one protocol, so an http-to-https hop is not
    // followed.
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 RMSAnnouncerDesktop")
    return connection
}

/**
 * Blocks the calling thread and buffers the whole body in memory. An error status makes
 * inputStream throw an IOException.
 */
private fun downloadRemoteBlocking(url: String): ByteArray {
    val connection = downloadRemoteBlockingOpen(url)
    try {
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}

private fun isRemoteUrl(value: String): Boolean {
    val t = value.trim()
    return t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)
}

internal fun isDueAt(now: String?, a: DesktopAnnouncement): Boolean {
    // A disabled announcement is never due, whatever its schedule.
    if (!a.enabled) return false
    // The match is exact string equality with no time window, so both sides must use the same
    // format.
    return a.effectiveSchedule() == now
}

internal fun persistSettings(
    storage: DesktopStorage,
    prefixPath: String,
    suffixPath: String,
    endTunePath: String,
    liveMicNoise: Boolean,
    autoPlay: Boolean,
    eveningAutoRefreshDate: String,
) {
    storage.writeSettings(
        buildJsonObject {
            put("prefixPath", JsonPrimitive(prefixPath))
            put("suffixPath", JsonPrimitive(suffixPath))
            put("endTunePath", JsonPrimitive(endTunePath))
            put("liveMicNoise", JsonPrimitive(liveMicNoise))
            // The key is "autoPlayEnabled", not the parameter name, and anything reading settings
            // must use this key.
            put("autoPlayEnabled", JsonPrimitive(autoPlay))
            put("eveningAutoRefreshDate", JsonPrimitive(eveningAutoRefreshDate))
        },
    )
}
