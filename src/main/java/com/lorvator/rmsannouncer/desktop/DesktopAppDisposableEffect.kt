/*
 * Compose disposal result that stops the sequence player and then the live microphone broadcaster.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class DesktopAppDisposableEffect(

    private val player: SequencePlayer,
    private val broadcaster: LiveMicBroadcaster

) : DisposableEffectResult {

    override fun dispose() {

        player.stop()

        broadcaster.stop()
    }
}
