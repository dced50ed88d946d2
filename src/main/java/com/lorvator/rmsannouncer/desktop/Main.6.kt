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
    TextButton(onClick = {
        setLiveMicActive(liveMicActiveState, !isLiveMicActive(liveMicActiveState))
        if (!isLiveMicActive(liveMicActiveState)) {
            setStatus(statusState, "Live mic stopped.")
        }
    }) {
        Text(if (isLiveMicActive(liveMicActiveState)) "Stop Mic" else "Start Mic")
    }
}

@Composable
private fun liveMicDialogCloseButton(
    showLiveMicDialogState: androidx.compose.runtime.MutableState<Boolean>
) {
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
        // The outer box is the full-width track, and the inner box draws the filled part on top of
        // it.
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
