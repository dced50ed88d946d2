/*
 * Persists announcements and a separate settings object as JSON files in a folder under the user's
 * home directory. loadAnnouncements and saveAnnouncements map each DesktopAnnouncement field to a
 * key of the same name and back, so both must change together when a field is added. Reads return
 * empty results for a missing or malformed file, while writes replace the whole file and let I/O
 * errors propagate.
 */
package com.lorvator.rmsannouncer.desktop

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class DesktopStorage {
    /**
     * The folder is created when the instance is constructed, and a failed mkdirs is ignored until
     * a later write fails.
     */
    private val rootDir = File(System.getProperty("user.home"), ".rms-announcer-desktop").apply { mkdirs() }
    private val dataFile = File(rootDir, "announcements.json")
    private val settingsFile = File(rootDir, "settings.json")
    /**
     * Only settings are pretty-printed; announcements are written through toString, which gives
     * compact JSON.
     */
    private val json = Json {
        prettyPrint = true
    }

    fun loadAnnouncements(): List<DesktopAnnouncement> {
        if (!dataFile.exists()) return emptyList()
        return runCatching {
            // A top-level value that is not an array gives an empty list, and parse errors are
            // caught by runCatching below.
            val array = Json.parseToJsonElement(dataFile.readText()) as? JsonArray ?: JsonArray(emptyList())
            array.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                DesktopAnnouncement(
                    id = obj["id"]?.jsonPrimitive?.content ?: UUID.randomUUID().toString(),
                    title = obj["title"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                    filePath = obj["filePath"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                    section = obj["section"]?.jsonPrimitive?.content ?: "MA-1",
                    category = obj["category"]?.jsonPrimitive?.content ?: "CUSTOM",
                    defaultScheduleTime = obj["defaultScheduleTime"]?.jsonPrimitive?.content ?: "",
                    customScheduleTime = obj["customScheduleTime"]?.jsonPrimitive?.content ?: "",
                    repeatCount = obj["repeatCount"]?.jsonPrimitive?.content?.toIntOrNull() ?: 2,
                    enabled = obj["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true,
                )
            }
        }.getOrDefault(emptyList())
    }

    fun saveAnnouncements(items: List<DesktopAnnouncement>) {
        // Overwrites the file with exactly the given list, so callers must pass every
        // announcement.
        dataFile.writeText(
            buildJsonArray {
                items.forEach {
                    add(
                        buildJsonObject {
                            put("id", kotlinx.serialization.json.JsonPrimitive(it.id))
                            put("title", kotlinx.serialization.json.JsonPrimitive(it.title))
                            put("filePath", kotlinx.serialization.json.JsonPrimitive(it.filePath))
                            put("section", kotlinx.serialization.json.JsonPrimitive(it.section))
                            put("category", kotlinx.serialization.json.JsonPrimitive(it.category))
                            put("defaultScheduleTime", kotlinx.serialization.json.JsonPrimitive(it.defaultScheduleTime))
                            put("customScheduleTime", kotlinx.serialization.json.JsonPrimitive(it.customScheduleTime))
                            put("repeatCount", kotlinx.serialization.json.JsonPrimitive(it.repeatCount))
                            put("enabled", kotlinx.serialization.json.JsonPrimitive(it.enabled))
                        },
                    )
                }
            }.toString(),
        )
    }

    /**
     * Callers must expect absent keys, since any missing or unparsable file yields an empty
     * object.
     */
    fun readSettings(): JsonObject {
        if (!settingsFile.exists()) return buildJsonObject { }
        return runCatching {
            (Json.parseToJsonElement(settingsFile.readText()) as? JsonObject) ?: buildJsonObject { }
        }.getOrDefault(buildJsonObject { })
    }

    fun writeSettings(settings: JsonObject) {
        settingsFile.writeText(json.encodeToString(JsonObject.serializer(), settings))
    }
}
