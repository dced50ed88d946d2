/*
 * Starts the announcer, either through a background autostart path or through a Compose window
 * hosting DesktopApp. DesktopApp keeps all its state in remembered Compose values and drives its
 * work through effects keyed on that state. Settings load once at startup; a first-launch check
 * and a periodic evening check both set syncingRemote, which starts the remote download effect.
 * Autoplay fires on minute boundaries, and live mic polling follows liveMicActive. Child
 * composables get getter and setter lambdas, so they read and write the same values, and
 * isInsideDir checks every download target.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.text.toBooleanStrictOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.jsonPrimitive

fun main(args: Array<String>) {
    // The flag matches in any letter case, at any position among the arguments.
    val autoStartMode = args.any { it.equals("--autostart", ignoreCase = true) }
    if (autoStartMode) {
        // Returning here means no Compose application or window is created in autostart mode.
        runAutoStartBackgroundMode()
        return
    }
    application {
        // Closing the window ends the application, which disposes DesktopApp and runs its
        // DisposableEffect, stopping the player and the mic.
        Window(onCloseRequest = ::exitApplication) {
            DesktopApp()
        }
    }
}

// Main desktop window: keeps the app's remembered state, runs the scheduling, live mic and sync effects,
// and builds the top bar, main content and dialogs.
@Composable
internal fun DesktopApp() {
    // remember keeps one instance of each object across recompositions, for as long as DesktopApp
    // stays in composition.
    val storage = remember { DesktopStorage() }
    val player = remember { SequencePlayer() }
    val liveMic = remember { LiveMicBroadcaster() }
    // sectionTab indexes this list, and each entry must equal an item's section string for the
    // filter below to show that item.
    val sectionNames = listOf("MA-1", "MA-2", "NMA")
    // Loaded once, on first composition; every later change goes through the items state and is
    // saved with saveAnnouncements.
    var items by remember { mutableStateOf(storage.loadAnnouncements()) }
    var sectionTab by remember { mutableStateOf(0) }
    var subTab by remember { mutableStateOf(0) } // 0 = default, 1 = custom
    var autoPlay by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf("Ready") }
    var syncingRemote by remember { mutableStateOf(false) }
    var prefixPath by remember { mutableStateOf("") }
    var suffixPath by remember { mutableStateOf("") }
    var endTunePath by remember { mutableStateOf("") }
    var liveMicNoise by remember { mutableStateOf(true) }
    // Holds LocalDate.toString of the day the evening refresh last ran; an empty string means it
    // has not run yet.
    var eveningAutoRefreshDate by remember { mutableStateOf("") }

    var showEditor by remember { mutableStateOf(false) }
    var editId by remember { mutableStateOf<String?>(null) }
    var eTitle by remember { mutableStateOf("") }
    var ePath by remember { mutableStateOf("") }
    var eSchedule by remember { mutableStateOf("") }
    var showLiveMicDialog by remember { mutableStateOf(false) }
    var liveMicActive by remember { mutableStateOf(false) }
    var liveMicLevel by remember { mutableStateOf(0f) }
    // An empty string in activeId or pausedId means no item is in that state.
    var activeId by remember { mutableStateOf("") }
    var pausedId by remember { mutableStateOf("") }
    var menuForId by remember { mutableStateOf<String?>(null) }
    // Each key carries the day, so a key stored on an earlier day can never block a play on a
    // later day.
    val playedToday = remember { mutableStateOf(mutableSetOf<String>()) }

    // The Unit key runs this block once, after the first composition.
    LaunchedEffect(Unit) {
        configureAutoRunForInstalledMsi()
        val s = storage.readSettings()
        // toBooleanStrictOrNull accepts only the exact strings true and false; a missing or
        // malformed value falls back to true.
        autoPlay = s["autoPlayEnabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true
        prefixPath = s["prefixPath"]?.jsonPrimitive?.content ?: ""
        suffixPath = s["suffixPath"]?.jsonPrimitive?.content ?: ""
        endTunePath = s["endTunePath"]?.jsonPrimitive?.content ?: ""
        liveMicNoise = s["liveMicNoise"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true
        eveningAutoRefreshDate = s["eveningAutoRefreshDate"]?.jsonPrimitive?.content ?: ""
        // An empty list starts the first download by setting syncingRemote, which the sync effect
        // keyed on that flag picks up.
        if (items.isEmpty()) {
            status = "First launch: downloading default audio..."
            syncingRemote = true
        }
    }

    // Keyed on both values, so the loop restarts when a sync ends or the refresh date changes.
    LaunchedEffect(syncingRemote, eveningAutoRefreshDate) {
        while (isActive) {
            val now = LocalTime.now()
            val today = LocalDate.now().toString()
            // Hours 17 and 18 cover 17:00 through 18:59 local time.
            val isEveningWindow = now.hour in 17..18
            val alreadyRefreshedToday = eveningAutoRefreshDate == today
            if (isEveningWindow && !alreadyRefreshedToday && !syncingRemote) {
                // Changing the date restarts this effect, and the restarted loop then sees
                // alreadyRefreshedToday, so it does not trigger again that day.
                eveningAutoRefreshDate = today
                // Saving the date means a restart of the app inside the window does not refresh a
                // second time on the same day.
                persistSettings(storage, prefixPath, suffixPath, endTunePath, liveMicNoise, autoPlay, eveningAutoRefreshDate)
                status = "Evening auto-refresh started..."
                syncingRemote = true
            }
            delay(60_000)
        }
    }

    // Restarts whenever autoPlay or items change; when autoPlay is off, the early return leaves no
    // loop running.
    LaunchedEffect(autoPlay, items) {
        if (!autoPlay) return@LaunchedEffect
        while (isActive) {
            // The schedule is compared as text, so a stored time must be zero-padded 24-hour
            // HH:mm, such as 07:05, to ever match.
            val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
            val day = LocalDate.now().toString()
            items.filter { it.enabled && it.effectiveSchedule() == now }
                .forEach { item ->
                    val key = "$day:${item.id}:$now"
                    // add returns false for a key already present, so an item plays at most once
                    // in its minute, even when a change to items restarts this loop within that
                    // minute.
                    if (playedToday.value.add(key)) {
                        activeId = item.id
                        pausedId = ""
                        // Each matching item is started in turn, so when several share a minute,
                        // activeId ends on the last one.
                        player.play(item.filePath, repeat = 2, prefixPath = prefixPath, suffixPath = suffixPath, endTunePath = endTunePath)
                        status = "Auto play: ${item.title} at $now"
                    }
                }
            // Sleeps until the next whole minute: at 42,300 ms past the minute, 60,000 − 42,300
            // gives a delay of 17,700 ms.
            delay(60_000 - System.currentTimeMillis() % 60_000)
        }
    }

    // On first composition the key is false, so stop is also called once before any start.
    LaunchedEffect(liveMicActive) {
        if (!liveMicActive) {
            liveMic.stop()
            return@LaunchedEffect
        }
        val started = liveMic.start(liveMicNoise)
        if (started.isFailure) {
            // Resetting the flag reruns this effect with false, which calls stop, and lets the
            // dialog start the mic again.
            liveMicActive = false
            status = started.exceptionOrNull()?.message ?: "Live mic failed."
            return@LaunchedEffect
        }
        // Polls the level about ten times a second; the loop ends when the mic stops by itself or
        // the key changes.
        while (isActive && liveMic.isRunning) {
            liveMicLevel = liveMic.level()
            delay(100)
        }
    }

    LaunchedEffect(syncingRemote) {
        // The effect also reruns when the sync resets the flag to false at its end, and then
        // returns here.
        if (!syncingRemote) return@LaunchedEffect
        status = "Syncing all remote audio..."
        // A rms.realtimeDbUrl system property overrides the built-in database address.
        val realtimeDbUrl = System.getProperty("rms.realtimeDbUrl", "https://realtime-db.example")
        val remote = fetchRemoteVoicesFromRealtimeDb(realtimeDbUrl)
        val cache = File(System.getProperty("user.home"), ".rms-announcer-desktop/remote-cache").apply { mkdirs() }
        var failCount = 0
        val failedIds = mutableSetOf<String>()
        // An empty result sets the status, which the end of the sync keeps; the sync still
        // continues, and existing remote items stay in the list.
        if (remote.isEmpty()) {
            status = "Firebase se voices nahi mile. Check internet / DB."
        }
        val added = remote.mapNotNull { r ->
            val rid = r.remoteId.ifBlank { UUID.nameUUIDFromBytes(r.url.toByteArray()).toString() }
            // Runs of characters outside a-z and 0-9 become one hyphen and edge hyphens are
            // trimmed, so "Train No. 12" becomes train-no-12; a title of only symbols becomes
            // voice.
            val safe = r.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "voice" }
            val target = File(cache, "$safe-$rid.mp3")
            // A voice synced before keeps the custom time and the enabled state set on it here.
            val previous = items.firstOrNull { it.id == "remote-$rid" }
            // The path check runs before any download, so an id that would place the file outside
            // the cache is never fetched and is counted as a failure.
            if (isInsideDir(cache, target) && downloadRemote(r.url, target)) {
                DesktopAnnouncement(
                    id = "remote-$rid",
                    title = r.title,
                    filePath = target.absolutePath,
                    section = r.section,
                    category = "DEFAULT_EXTRA",
                    defaultScheduleTime = r.scheduleTime,
                    customScheduleTime = previous?.customScheduleTime.orEmpty(),
                    repeatCount = 2,
                    enabled = previous?.enabled ?: true
                )
            } else {
                // failedIds feeds the merge below, which keeps earlier entries for these ids.
                failCount++
                failedIds += "remote-$rid"
                null
            }
        }

        // Prefix/suffix/end_tune audio config
        val configCache = File(System.getProperty("user.home"), ".rms-announcer-desktop/config-cache").apply { mkdirs() }
        val configItems = fetchConfigAudioFromRealtimeDb(realtimeDbUrl)
        // Starting from the current paths means a type that is missing or fails to download keeps
        // its earlier file.
        var newPrefix = prefixPath
        var newSuffix = suffixPath
        var newEnd = endTunePath
        configItems.forEach { cfg ->
            val target = File(configCache, "${cfg.type}-${cfg.fileIdHint}.mp3")
            if (isInsideDir(configCache, target) && downloadRemote(cfg.sourceUrl, target)) {
                // A type other than these three is still downloaded but does not change any path.
                when (cfg.type) {
                    "prefix" -> newPrefix = target.absolutePath
                    "suffix" -> newSuffix = target.absolutePath
                    "end_tune" -> newEnd = target.absolutePath
                }
            }
        }
        prefixPath = newPrefix
        suffixPath = newSuffix
        endTunePath = newEnd
        // Saved together with the current toggles and refresh date, since the settings are always
        // written as one set.
        persistSettings(storage, prefixPath, suffixPath, endTunePath, liveMicNoise, autoPlay, eveningAutoRefreshDate)

        // All earlier "remote-" entries are dropped before the fresh downloads are appended, so a
        // voice missing from this sync disappears from the list; one that fails to download, or whose
        // section returned nothing (no network or database), keeps its earlier entry; custom and
        // other local items are kept.
        val fetchedSections = remote.map { it.section }.toSet()
        // Example: old remote-a and remote-b in MA-1 and remote-c in NMA; the fetch returns a and
        // d in MA-1, and d fails. Old a and b are dropped, the new a is appended, c stays, and an
        // earlier remote-d would stay.
        items = items.filterNot { it.id.startsWith("remote-") && it.section in fetchedSections && it.id !in failedIds } + added
        storage.saveAnnouncements(items)
        // With an empty fetch, the status keeps the earlier "voices not found" message instead of
        // a count.
        if (remote.isNotEmpty()) status = "Sync: ${added.size}/${remote.size} voices OK${if (failCount > 0) ", $failCount failed" else ""}, prefix=${prefixPath.isNotBlank()}, suffix=${suffixPath.isNotBlank()}, endTune=${endTunePath.isNotBlank()}"
        // Clearing the flag also restarts the evening effect, which is keyed on it, so a later
        // refresh can start.
        syncingRemote = false
    }

    // Runs cleanup only when DesktopApp leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            player.stop()
            liveMic.stop()
        }
    }

    // sectionTab must stay within 0..2, the indices of sectionNames.
    val currentSection = sectionNames[sectionTab]
    val showingDefault = subTab == 0
    // Sub-tab 0 shows synced DEFAULT_EXTRA items and any other value shows CUSTOM; times that
    // sortMinutes cannot read sort last through Int.MAX_VALUE, with ties ordered by lowercase
    // title.
    val filtered = items
        .filter { it.section == currentSection && it.category == if (showingDefault) "DEFAULT_EXTRA" else "CUSTOM" }
        .sortedWith(compareBy<DesktopAnnouncement> { sortMinutes(it.effectiveSchedule()) ?: Int.MAX_VALUE }.thenBy { it.title.lowercase() })

    // Children get lambdas rather than values, so each read sees the current state and each write
    // updates it here.
    Scaffold(
        topBar = {
            topBarContent(
                storage = storage,
                autoPlay = { autoPlay },
                setAutoPlay = { autoPlay = it },
                prefixPath = { prefixPath },
                suffixPath = { suffixPath },
                endTunePath = { endTunePath },
                liveMicNoise = { liveMicNoise },
                setLiveMicNoise = { liveMicNoise = it },
                eveningAutoRefreshDate = { eveningAutoRefreshDate },
                syncingRemote = { syncingRemote },
                setSyncingRemote = { syncingRemote = it },
                showLiveMicDialog = { showLiveMicDialog },
                setShowLiveMicDialog = { showLiveMicDialog = it },
                liveMicActive = { liveMicActive },
                setLiveMicActive = { liveMicActive = it }
            )
        },
        content = { paddingValues ->
            mainContent(
                filtered = filtered,
                player = player,
                showingDefault = showingDefault,
                storage = storage,
                currentSection = currentSection,
                sectionTab = { sectionTab },
                setSectionTab = { sectionTab = it },
                sectionNames = sectionNames,
                subTab = { subTab },
                setSubTab = { subTab = it },
                editId = { editId },
                setEditId = { editId = it },
                eTitle = { eTitle },
                setETitle = { eTitle = it },
                ePath = { ePath },
                setEPath = { ePath = it },
                eSchedule = { eSchedule },
                setESchedule = { eSchedule = it },
                showEditor = { showEditor },
                setShowEditor = { showEditor = it },
                syncingRemote = { syncingRemote },
                activeId = { activeId },
                setActiveId = { activeId = it },
                pausedId = { pausedId },
                setPausedId = { pausedId = it },
                status = { status },
                setStatus = { status = it },
                prefixPath = { prefixPath },
                suffixPath = { suffixPath },
                endTunePath = { endTunePath },
                menuForId = { menuForId },
                setMenuForId = { menuForId = it },
                items = { items },
                setItems = { items = it },
                paddingValues = paddingValues
            )
        }
    )

    // showingDefault and currentSection are passed so the save button knows which category and
    // section the edited item belongs to.
    if (showEditor) {
        AlertDialog(
            onDismissRequest = { showEditor = false },
            confirmButton = {
                editorSaveButton(
                    showingDefault = showingDefault,
                    currentSection = currentSection,
                    storage = storage,
                    eTitle = eTitle,
                    ePath = ePath,
                    status = { status },
                    setStatus = { status = it },
                    eSchedule = eSchedule,
                    items = { items },
                    setItems = { items = it },
                    editId = { editId },
                    setEditId = { editId = it },
                    setShowEditor = { showEditor = it }
                )
            },
            dismissButton = { editorCancelButton(showEditor = { showEditor }, setShowEditor = { showEditor = it }) },
            title = { editorTitle(editId) },
            text = {
                editorText(
                    currentSection = currentSection,
                    eTitle = eTitle,
                    setETitle = { eTitle = it },
                    ePath = ePath,
                    setEPath = { ePath = it },
                    eSchedule = eSchedule,
                    setESchedule = { eSchedule = it }
                )
            }
        )
    }

    // Turning the mic on or off in this dialog changes liveMicActive, which drives the live mic
    // effect above.
    if (showLiveMicDialog) {
        AlertDialog(
            onDismissRequest = { showLiveMicDialog = false },
            confirmButton = { 
                liveMicConfirmButton(
                    liveMicActive = { liveMicActive },
                    setLiveMicActive = { liveMicActive = it },
                    status = { status },
                    setStatus = { status = it }
                )
            },
            dismissButton = { liveMicDismissButton(showLiveMicDialog = { showLiveMicDialog }, setShowLiveMicDialog = { showLiveMicDialog = it }) },
            title = { liveMicDialogTitle() },
            text = { 
                liveMicText(
                    liveMicActive = { liveMicActive },
                    setLiveMicActive = { liveMicActive = it },
                    liveMicNoise = { liveMicNoise },
                    setLiveMicNoise = { liveMicNoise = it },
                    liveMicLevel = { liveMicLevel },
                    setLiveMicLevel = { liveMicLevel = it }
                )
            }
        )
    }
}

// True when the target file resolves to a location below the given directory.
private fun isInsideDir(dir: File, target: File): Boolean {
    // canonicalFile resolves ".." segments and symbolic links before the paths are compared.
    val base = dir.canonicalFile.toPath()
    val resolved = target.canonicalFile.toPath()
    // Path.startsWith compares whole name elements, so a cache-evil folder does not count as
    // inside cache; a target equal to the directory itself is rejected.
    return resolved != base && resolved.startsWith(base)
}
