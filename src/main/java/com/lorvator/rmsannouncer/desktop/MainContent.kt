/*
 * Builds the main window body from state that DesktopApp owns and exposes as getter and setter
 * lambda pairs. mainContent wraps each pair in a LambdaMutableState, so the helpers below can read
 * and write through `.value` while the value itself stays in DesktopApp. Control flows down a
 * column: section tabs, then the Default/Custom sub-tabs, then the add button and status line, an
 * optional sync bar, and a lazy list. Each list row is rendered by announcementRow, which passes
 * everything to AnnouncementCardContent. The add button and every card share the same editor-field
 * wrappers, so an edit started from either side fills the same editor state.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The two sub-tab selectors. Each tab is selected when [subTab] holds its index, and clicking
 * it stores that index. */
@Composable
private fun subTabSelectors(subTab: MutableState<Int>) {
    // Reads the index through the wrapper, so the tab is selected only when DesktopApp's sub-tab
    // getter returns 0; any other value leaves it unselected.
    val defaultSelected = subTabIndex(subTab) == 0
    val onSelectDefault = remember { { setSubTabIndex(subTab, 0) } }
    Tab(selected = defaultSelected, onClick = onSelectDefault, text = { defaultTabLabel() })
    val customSelected = subTabIndex(subTab) == 1
    val onSelectCustom = remember { { setSubTabIndex(subTab, 1) } }
    Tab(selected = customSelected, onClick = onSelectCustom, text = { customTabLabel() })
}

/** The `Add Default MP3` / `Add Custom MP3` button caption. */
@Composable
private fun RowScope.addMp3Label(showingDefault: Boolean) {
    // The RowScope receiver limits this caption to Row content, which is where mainContent places
    // the add button.
    Text(if (showingDefault) "Add Default MP3" else "Add Custom MP3")
}

/** Per-row [LazyListScope.items] key: the announcement ID. */
private fun announcementKey(announcement: DesktopAnnouncement): Any = announcement.id

/** Adds one row per announcement in [filtered] to the list, keyed by announcement ID. */
private fun LazyListScope.announcementItems(
    filtered: List<DesktopAnnouncement>,
    activeId: MutableState<String?>,
    pausedId: MutableState<String?>,
    player: SequencePlayer,
    status: MutableState<String>,
    prefixPath: MutableState<String>,
    suffixPath: MutableState<String>,
    endTunePath: MutableState<String>,
    menuForId: MutableState<String?>,
    showingDefault: Boolean,
    storage: DesktopStorage,
    editId: MutableState<String?>,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    eSchedule: MutableState<String>,
    showEditor: MutableState<Boolean>,
    items: MutableState<List<DesktopAnnouncement>>,
) {
    // Each row's key is its announcement ID, so IDs must be unique within filtered, because
    // LazyColumn rejects duplicate keys. A null contentType puts every row in a single reuse pool.
    // Each row also receives the full filtered list alongside its own item.
    items(
        count = filtered.size,
        key = { index -> announcementKey(filtered[index]) },
        contentType = { null },
    ) { index ->
        announcementRow(
            filtered[index], filtered, activeId, pausedId, player, status, prefixPath, suffixPath, endTunePath,
            menuForId, showingDefault, storage, editId, eTitle, ePath, eSchedule, showEditor, items,
        )
    }
}

/**
 * Creates one Tab per entry in sectionNames, using the list position as the tab index. For
 * example, with names ["A","B","C"] and a stored index of 2, only "C" is selected, and clicking
 * "A" writes 0 back.
 */
@Composable
private fun SectionTabs(sectionNames: List<String>, sectionTab: MutableState<Int>) {
    sectionNames.forEachIndexed { idx, label ->
        Tab(
            selected = readSectionTab(sectionTab) == idx,
            onClick = { writeSectionTab(sectionTab, idx) },
            text = { Text(label) },
        )
    }
}

/**
 * These four accessors only read or write `.value`; the actual storage is whatever the wrapper's
 * getter and setter reach in DesktopApp.
 */
private fun readSectionTab(sectionTab: MutableState<Int>): Int = sectionTab.value

private fun writeSectionTab(sectionTab: MutableState<Int>, index: Int) { sectionTab.value = index }

private fun subTabIndex(subTab: MutableState<Int>): Int = subTab.value

private fun setSubTabIndex(subTab: MutableState<Int>, index: Int) { subTab.value = index }

@Composable
private fun defaultTabLabel() { Text("Default") }

@Composable
private fun customTabLabel() { Text("Custom") }

/** One card per announcement; the paused mark wins over the active one. */
@Composable
private fun announcementRow(
    item: DesktopAnnouncement,
    filtered: List<DesktopAnnouncement>,
    activeId: MutableState<String?>,
    pausedId: MutableState<String?>,
    player: SequencePlayer,
    status: MutableState<String>,
    prefixPath: MutableState<String>,
    suffixPath: MutableState<String>,
    endTunePath: MutableState<String>,
    menuForId: MutableState<String?>,
    showingDefault: Boolean,
    storage: DesktopStorage,
    editId: MutableState<String?>,
    eTitle: MutableState<String>,
    ePath: MutableState<String>,
    eSchedule: MutableState<String>,
    showEditor: MutableState<Boolean>,
    items: MutableState<List<DesktopAnnouncement>>,
) {
    // When activeId and pausedId both equal this item's ID, for example both "x7", isPausedCard is
    // true and isActiveCard comes out false. A card is therefore never marked both active and
    // paused.
    val isPausedCard = pausedId.value == item.id
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Every piece of shared state is passed through unchanged, so the card content writes
        // directly into DesktopApp's state.
        AnnouncementCardContent(
            isActiveCard = activeId.value == item.id && !isPausedCard,
            isPausedCard = isPausedCard,
            player = player,
            announcement = item,
            pausedId = pausedId,
            status = status,
            activeId = activeId,
            prefixPath = prefixPath,
            suffixPath = suffixPath,
            endTunePath = endTunePath,
            menuForId = menuForId,
            showingDefault = showingDefault,
            storage = storage,
            editId = editId,
            eTitle = eTitle,
            ePath = ePath,
            eSchedule = eSchedule,
            showEditor = showEditor,
            items = items,
        )
    }
}

/**
 * The window's body as DesktopApp calls it: section tabs, Default / Custom tabs, the add button,
 * the status line and the list. DesktopApp keeps no ids as null, so a cleared id is stored as "".
 */
@Composable
internal fun mainContent(
    filtered: List<DesktopAnnouncement>,
    player: SequencePlayer,
    showingDefault: Boolean,
    storage: DesktopStorage,
    currentSection: String,
    sectionTab: () -> Int,
    setSectionTab: (Int) -> Unit,
    sectionNames: List<String>,
    subTab: () -> Int,
    setSubTab: (Int) -> Unit,
    editId: () -> String?,
    setEditId: (String?) -> Unit,
    eTitle: () -> String,
    setETitle: (String) -> Unit,
    ePath: () -> String,
    setEPath: (String) -> Unit,
    eSchedule: () -> String,
    setESchedule: (String) -> Unit,
    showEditor: () -> Boolean,
    setShowEditor: (Boolean) -> Unit,
    syncingRemote: () -> Boolean,
    activeId: () -> String,
    setActiveId: (String) -> Unit,
    pausedId: () -> String,
    setPausedId: (String) -> Unit,
    status: () -> String,
    setStatus: (String) -> Unit,
    prefixPath: () -> String,
    suffixPath: () -> String,
    endTunePath: () -> String,
    menuForId: () -> String?,
    setMenuForId: (String?) -> Unit,
    items: () -> List<DesktopAnnouncement>,
    setItems: (List<DesktopAnnouncement>) -> Unit,
    paddingValues: PaddingValues,
) {
    // These five editor wrappers are created once per composition and reused by both the add
    // button and the list rows. Because of that, clearing the fields here and editing from a card
    // act on the same getters and setters.
    val editIdState = LambdaMutableState(editId, setEditId)
    val eTitleState = LambdaMutableState(eTitle, setETitle)
    val ePathState = LambdaMutableState(ePath, setEPath)
    val eScheduleState = LambdaMutableState(eSchedule, setESchedule)
    val showEditorState = LambdaMutableState(showEditor, setShowEditor)
    Column(Modifier.fillMaxSize().padding(paddingValues)) {
        // The selected index comes straight from DesktopApp's getter, so the highlighted tab
        // follows the stored value rather than any local state.
        TabRow(selectedTabIndex = sectionTab()) {
            SectionTabs(sectionNames, LambdaMutableState(sectionTab, setSectionTab))
        }
        TabRow(selectedTabIndex = subTab()) {
            subTabSelectors(LambdaMutableState(subTab, setSubTab))
        }
        // The add button and the status text share one vertically centred row, and the status sits
        // 12 dp to the right of the button.
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opens the editor empty, for a new item in the current section and tab.
            Button(onClick = {
                editIdState.value = null
                eTitleState.value = ""
                ePathState.value = ""
                eScheduleState.value = ""
                showEditorState.value = true
            }) { addMp3Label(showingDefault) }
            // status() is read during composition, so a new status set by a card appears here on
            // the next recomposition.
            Text(status(), Modifier.padding(start = 12.dp))
        }
        // The progress bar is added only while syncingRemote() returns true, which pushes the list
        // down for that time.
        if (syncingRemote()) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            // The activeId and pausedId wrappers turn a null write into "" through orEmpty, since
            // DesktopApp's setters take non-null strings; a card that clears an ID therefore
            // leaves "" in the stored state. prefixPath, suffixPath and endTunePath are wrapped
            // from a getter alone, because DesktopApp supplies no setter for them.
            announcementItems(
                filtered = filtered,
                activeId = LambdaMutableState<String?>(activeId) { setActiveId(it.orEmpty()) },
                pausedId = LambdaMutableState<String?>(pausedId) { setPausedId(it.orEmpty()) },
                player = player,
                status = LambdaMutableState(status, setStatus),
                prefixPath = LambdaMutableState(prefixPath),
                suffixPath = LambdaMutableState(suffixPath),
                endTunePath = LambdaMutableState(endTunePath),
                menuForId = LambdaMutableState(menuForId, setMenuForId),
                showingDefault = showingDefault,
                storage = storage,
                editId = editIdState,
                eTitle = eTitleState,
                ePath = ePathState,
                eSchedule = eScheduleState,
                showEditor = showEditorState,
                items = LambdaMutableState(items, setItems),
            )
        }
    }
}
