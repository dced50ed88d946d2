/*
 * Renders one announcement as a card row with its title, schedule and repeat count, then a
 * play/pause/resume button, a stop button and a details dropdown. Every piece of state is hoisted:
 * the caller passes MutableState holders for the active and paused ids, status text, clip paths,
 * editor fields, open menu and announcement list. The card only writes those holders, so the
 * caller and sibling cards recompose from the same values. The isActiveCard and isPausedCard flags
 * come from the caller and pick which branch a click takes. Menu state is a single shared id, so
 * at most one card's dropdown is open at a time.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AnnouncementCardContent(
    isActiveCard: Boolean,
    isPausedCard: Boolean,
    player: SequencePlayer,
    announcement: DesktopAnnouncement,
    pausedId: MutableState<String?>,
    status: MutableState<String>,
    activeId: MutableState<String?>,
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
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all remaining width, so the buttons keep their natural
        // size at the right edge.
        Column(modifier = Modifier.weight(1.0f)) {
            Text(
                announcement.title,
                style = MaterialTheme.typography.titleMedium,
            )
            // ifBlank covers both empty and whitespace-only schedules, showing "Not set" instead
            // of a bare label.
            Text(
                "Schedule: " + (announcement.effectiveSchedule().ifBlank { "Not set" })
            )
            // The shown repeat count is a fixed 2, the same count passed to player.play in both
            // play branches below.
            Text("Repeat: " + 2)
        }

        // Play, pause or resume depending on the card's current state
        val onPlayClick: () -> Unit = remember(isActiveCard, isPausedCard, player, announcement) {
            {
                // The remember keys rebuild this lambda whenever the card's flags or announcement
                // change. The MutableState holders are read only at click time, so each click sees
                // their current values.
                if (isActiveCard) {
                    // Pausing stops the player outright and records the id in pausedId; a resume
                    // then calls play again with the file path, so nothing here keeps a playback
                    // position.
                    player.stop()
                    pausedId.value = announcement.id
                    status.value = "Paused: ${announcement.title}"
                } else {
                    if (isPausedCard) {
                        activeId.value = announcement.id
                        pausedId.value = null
                        // The prefix and suffix media are read back into the shared state before
                        // play, so the visible paths match what resumed playback uses.
                        prefixPath.value = player.lastClipPath(isPrefix = true)
                        suffixPath.value = player.lastClipPath(isPrefix = false)
                        player.play(announcement.filePath, 2, prefixPath.value, suffixPath.value, endTunePath.value)
                    } else {
                        // A fresh start clears pausedId, so a card that was paused earlier drops
                        // back to Play. It plays with whatever prefix, suffix and end-tune paths
                        // are currently shared.
                        activeId.value = announcement.id
                        pausedId.value = null
                        player.play(announcement.filePath, 2, prefixPath.value, suffixPath.value, endTunePath.value)
                    }
                }
            }
        }

        Button(
            onClick = onPlayClick,
            content = {
                if (isActiveCard) Text("Stop")
                else if (isPausedCard) Text("Resume") else Text("Play")
            },
        )
        Spacer(
            modifier = Modifier.padding(
                horizontal = 4.dp,
            ),
        )

        // Unlike pausing, stopping clears both ids, so every card returns to its Play label.
        val onStopClick: () -> Unit = remember(player) {
            {
                player.stop()
                activeId.value = null
                pausedId.value = null
                status.value = "Stopped"
            }
        }

        Button(
            onClick = onStopClick,
            content = {
                Text("Stop")
            },
        )
        Spacer(
            modifier = Modifier.padding(
                horizontal = 4.dp,
            ),
        )

        Box {
            val onMenuClick: () -> Unit = remember(announcement) {
                {
                    // Because only one id is stored, opening this card's menu replaces any other
                    // card's id and closes that menu. Clicking again on the same card closes it.
                    if (menuForId.value == announcement.id) menuForId.value = null
                    else menuForId.value = announcement.id
                }
            }

            Button(
                onClick = onMenuClick,
                content = {
                    Text("Details")
                },
            )
            // Recomputed on every recomposition, so the menu opens or closes as soon as menuForId
            // changes anywhere.
            val expanded = menuForId.value == announcement.id
            val onDismiss: () -> Unit = remember { { menuForId.value = null } }
            // Details only closes the menu and reports status. Modify copies the announcement into
            // the editor fields, with the schedule defaulting to "08:00" when blank, and raises
            // showEditor. Remove filters out every entry with this id, persists the filtered list
            // through storage and then closes the menu. The remaining entries come from
            // DesktopAppMenuContent, which receives the same shared holders.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismiss,
                content = {
                    DropdownMenuItem(
                        onClick = {
                            menuForId.value = null
                            status.value = "Details opened: " + announcement.title
                        },
                        modifier = Modifier,
                        text = { Text("Details") },
                    )
                    DropdownMenuItem(
                        onClick = {
                            editId.value = announcement.id
                            eTitle.value = announcement.title
                            ePath.value = announcement.filePath
                            eSchedule.value = announcement.effectiveSchedule().ifBlank { "08:00" }
                            showEditor.value = true
                        },
                        modifier = Modifier,
                        text = { Text("Modify / Replace") },
                    )
                    DropdownMenuItem(
                        onClick = {
                            items.value = items.value.filterNot { it.id == announcement.id }
                            storage.saveAnnouncements(items.value)
                            menuForId.value = null
                            status.value = "Removed: " + announcement.title
                        },
                        modifier = Modifier,
                        text = { Text("Remove") },
                    )
                    DesktopAppMenuContent(
                        showingDefault, announcement, storage, menuForId, editId, eTitle, ePath, eSchedule, showEditor, items, status,
                    )
                },
            )
        }
    }
}
