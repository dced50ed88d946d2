/*
 * Builds the pieces of the live mic dialog: a title, a button that starts or stops the mic, a
 * close button, and a status column with a level bar. Each internal entry point receives getter
 * and setter lambdas from its caller and pairs each one into a LambdaMutableState. The private
 * composables and the small accessors at the end of the file then read and write only through
 * those states' value.
 */
package com.lorvator.rmsannouncer.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun micToggleButton(
    liveMicActiveState: androidx.compose.runtime.MutableState<Boolean>,
    statusState: androidx.compose.runtime.MutableState<String>
) {
    // The state is flipped first and then read again, so the status message is set only when the
    // new value is false. Starting the mic leaves the status text as it was.
    TextButton(onClick = {
        setLiveMicActive(liveMicActiveState, !isLiveMicActive(liveMicActiveState))
        if (!isLiveMicActive(liveMicActiveState)) {
            setStatus(statusState, "Live mic stopped.")
        }
    }) {
        // The label is chosen from the state at composition, so after a toggle it shows the action
        // that would undo it.
        Text(if (isLiveMicActive(liveMicActiveState)) "Stop Mic" else "Start Mic")
    }
}

@Composable
private fun liveMicDialogCloseButton(
    showLiveMicDialogState: androidx.compose.runtime.MutableState<Boolean>
) {
    // This only writes false to the visibility state. Hiding the dialog is left to whoever reads
    // that state.
    TextButton(onClick = { setShowLiveMicDialog(showLiveMicDialogState, false) }) {
        Text("Close")
    }
}

@Composable
private fun liveMicStatusColumn(
    liveMicActiveState: androidx.compose.runtime.MutableState<Boolean>,
    liveMicNoiseState: androidx.compose.runtime.MutableState<Boolean>,
    liveMicLevelState: androidx.compose.runtime.MutableState<Float>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (isLiveMicActive(liveMicActiveState)) "Status: Running" else "Status: Idle")
        Text("Noise Cancellation: ${if (isNoiseCancellationEnabled(liveMicNoiseState)) "Enabled" else "Disabled"}")
        Text("Mic Level")
        // The outer box is a full-width 10dp track, and the inner box fills a clamped fraction of
        // it. A level of 0.5 fills half the track. A level of 1.3 fills all of it and is red,
        // because the color test uses the unclamped value above 0.8. A negative level gives zero
        // width.
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(currentMicLevel(liveMicLevelState).coerceIn(0f, 1f))
                    .height(10.dp)
                    .background(if (currentMicLevel(liveMicLevelState) > 0.8f) Color.Red else MaterialTheme.colorScheme.primary)
            )
        }
    }
}

// The live mic dialog's parts as DesktopApp calls them.

@Composable
internal fun liveMicConfirmButton(
    liveMicActive: () -> Boolean,
    setLiveMicActive: (Boolean) -> Unit,
    status: () -> String,
    setStatus: (String) -> Unit,
) {
    micToggleButton(LambdaMutableState(liveMicActive, setLiveMicActive), LambdaMutableState(status, setStatus))
}

@Composable
internal fun liveMicDismissButton(showLiveMicDialog: () -> Boolean, setShowLiveMicDialog: (Boolean) -> Unit) {
    liveMicDialogCloseButton(LambdaMutableState(showLiveMicDialog, setShowLiveMicDialog))
}

@Composable
internal fun liveMicDialogTitle() {
    Text("Live Mic")
}

@Composable
internal fun liveMicText(
    liveMicActive: () -> Boolean,
    setLiveMicActive: (Boolean) -> Unit,
    liveMicNoise: () -> Boolean,
    setLiveMicNoise: (Boolean) -> Unit,
    liveMicLevel: () -> Float,
    setLiveMicLevel: (Float) -> Unit,
) {
    // The setters are passed along even though the status column only reads these states.
    liveMicStatusColumn(
        LambdaMutableState(liveMicActive, setLiveMicActive),
        LambdaMutableState(liveMicNoise, setLiveMicNoise),
        LambdaMutableState(liveMicLevel, setLiveMicLevel),
    )
}

/**
 * These accessors act only on value, so each call reads the state as it is at that moment.
 */
private fun setLiveMicActive(liveMicActive: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { liveMicActive.value = value }

private fun isLiveMicActive(liveMicActive: androidx.compose.runtime.MutableState<Boolean>): Boolean = liveMicActive.value

private fun setStatus(status: androidx.compose.runtime.MutableState<String>, value: String) { status.value = value }

private fun setShowLiveMicDialog(showLiveMicDialog: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showLiveMicDialog.value = value }

private fun isNoiseCancellationEnabled(liveMicNoise: androidx.compose.runtime.MutableState<Boolean>): Boolean = liveMicNoise.value

private fun currentMicLevel(liveMicLevel: androidx.compose.runtime.MutableState<Float>): Float = liveMicLevel.value
