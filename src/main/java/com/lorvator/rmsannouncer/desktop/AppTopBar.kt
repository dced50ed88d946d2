/*
 * Draws the desktop window's top bar: an auto-play switch centred in the title, plus Refresh and
 * MIC buttons on the right. topBarContent takes a getter, and sometimes a setter, for each piece
 * of state, wraps each one in a LambdaMutableState and hands them to AppTopBar. AppTopBar reads
 * and writes those states only through the small helpers at the end of the file. Flipping the
 * switch goes through onAutoPlayChanged, which updates the flag and saves all settings. Refresh
 * and MIC only set flags, which the bar then reads back for its labels and enabled state.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The app bar with its auto-play switch, refresh button and mic button, and the row of section tabs.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppTopBar(
    storage: DesktopStorage,
    autoPlay: MutableState<Boolean>,
    prefixPath: MutableState<String>,
    suffixPath: MutableState<String>,
    endTunePath: MutableState<String>,
    liveMicNoise: MutableState<Boolean>,
    eveningAutoRefreshDate: MutableState<String>,
    syncingRemote: MutableState<Boolean>,
    showLiveMicDialog: MutableState<Boolean>,
    liveMicActive: MutableState<Boolean>,
) {
    // The title slot holds a full-width row centred on both axes, so the switch sits in the middle
    // of the bar rather than at its start.
    TopAppBar(
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Auto Play")
                // A Spacer with no size takes its width from its padding alone, so 6.dp on each
                // side leaves a 12.dp gap between the label and the switch.
                Spacer(Modifier.padding(horizontal = 6.dp))
                // The switch keeps no state of its own. On each recomposition it shows whatever
                // autoPlay returns, so it only moves once the setter's change is read back.
                Switch(
                    checked = readAutoPlay(autoPlay),
                    onCheckedChange = { enabled ->
                        onAutoPlayChanged(
                            autoPlay,
                            storage,
                            prefixPath,
                            suffixPath,
                            endTunePath,
                            liveMicNoise,
                            eveningAutoRefreshDate,
                            enabled,
                        )
                    },
                )
            }
        },
        actions = {
            TextButton(
                onClick = {
                    writeSyncingRemote(syncingRemote, true)
                },
                enabled = !readSyncingRemote(syncingRemote),
            ) {
                // The label and the enabled flag both read syncingRemote. While it is true, the
                // button is disabled and shows "Syncing...", so further clicks do nothing. The bar
                // itself only ever sets the flag to true.
                Text(if (readSyncingRemote(syncingRemote)) "Syncing..." else "Refresh")
            }
            IconButton(
                onClick = {
                    writeShowLiveMicDialog(showLiveMicDialog, true)
                },
            ) {
                // The label follows liveMicActive, not the dialog flag. A click opens the dialog
                // whether the mic is on or off.
                Text(if (readLiveMicActive(liveMicActive)) "MIC ON" else "MIC")
            }
        },
    )
}

// The top bar as DesktopApp calls it, with a getter and a setter per state.
@Composable
internal fun topBarContent(
    storage: DesktopStorage,
    autoPlay: () -> Boolean,
    setAutoPlay: (Boolean) -> Unit,
    prefixPath: () -> String,
    suffixPath: () -> String,
    endTunePath: () -> String,
    liveMicNoise: () -> Boolean,
    setLiveMicNoise: (Boolean) -> Unit,
    eveningAutoRefreshDate: () -> String,
    syncingRemote: () -> Boolean,
    setSyncingRemote: (Boolean) -> Unit,
    showLiveMicDialog: () -> Boolean,
    setShowLiveMicDialog: (Boolean) -> Unit,
    liveMicActive: () -> Boolean,
    setLiveMicActive: (Boolean) -> Unit,
) {
    // The paths, the noise flag and the evening date are only read here, to be passed on when
    // settings are saved. The paths and the date are therefore wrapped from a getter alone.
    AppTopBar(
        storage = storage,
        autoPlay = LambdaMutableState(autoPlay, setAutoPlay),
        prefixPath = LambdaMutableState(prefixPath),
        suffixPath = LambdaMutableState(suffixPath),
        endTunePath = LambdaMutableState(endTunePath),
        liveMicNoise = LambdaMutableState(liveMicNoise, setLiveMicNoise),
        eveningAutoRefreshDate = LambdaMutableState(eveningAutoRefreshDate),
        syncingRemote = LambdaMutableState(syncingRemote, setSyncingRemote),
        showLiveMicDialog = LambdaMutableState(showLiveMicDialog, setShowLiveMicDialog),
        liveMicActive = LambdaMutableState(liveMicActive, setLiveMicActive),
    )
}

// Sets the flag and saves it at once with the other settings, so the choice survives a restart.
private fun onAutoPlayChanged(
    autoPlay: MutableState<Boolean>,
    storage: DesktopStorage,
    prefixPath: MutableState<String>,
    suffixPath: MutableState<String>,
    endTunePath: MutableState<String>,
    liveMicNoise: MutableState<Boolean>,
    eveningAutoRefreshDate: MutableState<String>,
    enabled: Boolean,
) {
    autoPlay.value = enabled
    // This passes enabled rather than autoPlay.value. The saved value is then the switch's new
    // position, whatever reading autoPlay back would return.
    persistSettings(storage, prefixPath.value, suffixPath.value, endTunePath.value, liveMicNoise.value, enabled, eveningAutoRefreshDate.value)
}

/**
 * AppTopBar goes through these one-line helpers for every read and write of its states.
 */
private fun readAutoPlay(autoPlay: MutableState<Boolean>): Boolean = autoPlay.value

private fun writeSyncingRemote(syncingRemote: MutableState<Boolean>, value: Boolean) { syncingRemote.value = value }

private fun readSyncingRemote(syncingRemote: MutableState<Boolean>): Boolean = syncingRemote.value

private fun writeShowLiveMicDialog(showLiveMicDialog: MutableState<Boolean>, value: Boolean) { showLiveMicDialog.value = value }

private fun readLiveMicActive(liveMicActive: MutableState<Boolean>): Boolean = liveMicActive.value
