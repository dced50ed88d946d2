/*
 * Fetches announcement audio metadata over plain HTTP GET from a database REST endpoint, where
 * each node is read by appending ".json" to its path, and also reads the bundled app icon and
 * builds Google Drive download-confirmation links. Both suspend fetchers run on the IO dispatcher
 * and go through httpGetText, which turns every failure into null. A failed path then simply adds
 * no entries to the returned list.
 */
package com.lorvator.rmsannouncer.desktop

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val CATEGORY_DEFAULT_EXTRA = "DEFAULT_EXTRA"

private const val CATEGORY_CUSTOM = "CUSTOM"

private const val APP_ICON_RESOURCE = "app_icon.png"

/**
 * Falls back to this file's anchor class loader when the thread has no context class loader.
 */
private fun appIconResourceStream(): InputStream? {
  val cl = Thread.currentThread().contextClassLoader
    ?: AppResourceAnchor::class.java.classLoader
  return cl.getResourceAsStream(APP_ICON_RESOURCE)
}

/**
 * Returns null both when the resource is absent and when it is empty.
 */
internal fun readAppIconBytes(): ByteArray? {
  appIconResourceStream()?.use { stream ->
    val data = stream.readBytes()
    if (data.isNotEmpty()) return data
  }
  return null
}

/**
 * Yields the trimmed body only for a 2xx status with a non-blank body other than the literal
 * "null". A missing node therefore gives null, as does any thrown exception. The connection is
 * disconnected in every case.
 */
private fun httpGetText(url: String): String? {
  val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection)
  return try {
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 RMSAnnouncerDesktop")
    val code = connection.responseCode
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    val body = stream?.use { it.reader(Charsets.UTF_8).buffered().readText() }
    body?.trim()?.takeIf { code in 200..299 && it.isNotBlank() && it != "null" }
  } catch (_: Throwable) {
    null
  } finally {
    connection.disconnect()
  }
}

/**
 * Sections are fetched one after another and their results concatenated in list order. Each child
 * key becomes the remote id.
 */
internal suspend fun fetchRemoteVoicesFromRealtimeDb(baseUrl: String): List<RemoteVoice> {
  return withContext(Dispatchers.IO) {
    val sections = listOf("MA-1", "MA-2", "NMA")
    sections.flatMap { section ->
      val body = httpGetText("${baseUrl.trimEnd('/')}/defaultVoices/$section.json") ?: return@flatMap emptyList()
      val root = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return@flatMap emptyList()
      root.mapNotNull { (remoteId, element) ->
        val item = element as? JsonObject ?: return@mapNotNull null
        // A missing or blank category counts as "default", so only default entries pass the next
        // check.
        val category = item["category"]?.jsonPrimitive?.content.orEmpty().ifBlank { "default" }
        if (!category.equals("default", ignoreCase = true)) return@mapNotNull null
        val title = item["title"]?.jsonPrimitive?.content?.trim().orEmpty()
        val driveId = item["googleDriveFileId"]?.jsonPrimitive?.content?.trim().orEmpty()
        val publicUrl = item["publicAudioUrl"]?.jsonPrimitive?.content?.trim().orEmpty()
        // publicAudioUrl wins; with it blank and googleDriveFileId "abc", the source becomes the
        // Drive export link ending in id=abc.
        val sourceUrl = publicUrl.ifBlank {
          if (driveId.isBlank()) "" else "https://drive.google.com/uc?export=download&id=$driveId"
        }
        val scheduled = item["scheduledTime"]?.jsonPrimitive?.content?.trim().orEmpty()
        if (title.isBlank() || sourceUrl.isBlank()) return@mapNotNull null
        RemoteVoice(
          title,
          sourceUrl,
          scheduled,
          section,
          remoteId,
        )
      }
    }
  }
}

/**
 * Each type is a single object, not a keyed collection; types with no usable source URL are
 * skipped.
 */
internal suspend fun fetchConfigAudioFromRealtimeDb(baseUrl: String): List<RemoteConfigAudio> {
  return withContext(Dispatchers.IO) {
    val types = listOf("prefix", "suffix", "end_tune")
    types.mapNotNull { type ->
      val body = httpGetText("${baseUrl.trimEnd('/')}/configAudio/$type.json") ?: return@mapNotNull null
      val item = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject
        ?: return@mapNotNull null
      val driveId = item["googleDriveFileId"]?.jsonPrimitive?.content?.trim().orEmpty()
      val publicUrl = item["publicAudioUrl"]?.jsonPrimitive?.content?.trim().orEmpty()
      val sourceUrl = publicUrl.ifBlank {
        if (driveId.isBlank()) "" else "https://drive.google.com/uc?export=download&id=$driveId"
      }
      if (sourceUrl.isBlank()) return@mapNotNull null
      // With no Drive id, the type name stands in as the identifier.
      RemoteConfigAudio(type, sourceUrl, driveId.ifBlank { type })
    }
  }
}

internal fun extractDriveConfirmUrl(html: String, fileId: String): String? {
  // Tries a confirm= query token first, then a hidden form field named confirm. It returns null
  // when neither matches.
  val confirmMatch = Regex("confirm=([0-9A-Za-z_-]+)").find(html)
    ?: Regex("name=\"confirm\"\\s+value=\"([^\"]+)\"").find(html)
  val confirm = confirmMatch?.groupValues?.getOrNull(1) ?: return null
  return "https://drive.google.com/uc?export=download&id=$fileId&confirm=$confirm"
}
