package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The two sub-tab selectors. Each tab is selected when [subTab] holds its index, and clicking
 * it stores that index. */
@Composable
private fun subTabSelectors(subTab: MutableState<Int>) {
    // Selection is re-read on every recomposition, so a value other than 0 or 1 leaves neither tab
    // selected.
    val managesMp3 = subTabIndex(subTab) == 0
    // The remembered lambda keeps one onClick instance across recompositions instead of allocating
    // a new one each time.
    val onSelectMp3 = remember { { setSubTabIndex(subTab, 0) } }
    Tab(selected = managesMp3, onClick = onSelectMp3, text = { firstTabLabel() })
    val managesWav = subTabIndex(subTab) == 1
    val onSelectWav = remember { { setSubTabIndex(subTab, 1) } }
    Tab(selected = managesWav, onClick = onSelectWav, text = { secondTabLabel() })
}

/** The `Add Default MP3` / `Add Custom MP3` button caption. */
@Composable
private fun RowScope.addMp3Label(showingDefault: Boolean) {
    // The RowScope receiver lets this be called only inside row content such as a button's.
    Text(if (showingDefault) "Add Default MP3" else "Add Custom MP3")
}

/** Per-row [LazyListScope.items] key: the announcement ID. */
private fun announcementKey(it: DesktopAnnouncement): Any = it.id

/** Adds one row per announcement in [filtered] to the list, keyed by announcement ID. */
private fun LazyListScope.announcementItems(
    filtered: List<DesktopAnnouncement>,
    activeId: MutableState<String?>,
    pausedId: MutableState<String?>,
    player: SequencePlayer,
    status: MutableState<String>,
    prefixPath: MutableState<String?>,
    suffixPath: MutableState<String?>,
    endTunePath: MutableState<String?>,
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
    // Keys come from announcement IDs, so IDs in filtered must be unique; Compose rejects
    // duplicate keys in one list. Stable keys let a row keep its state when filtering or
    // reordering shifts its index. A null contentType puts every row in one reuse pool.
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
