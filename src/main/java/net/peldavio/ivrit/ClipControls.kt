/*
 * Remembered state links the buttons: the clip button reads the current speed and records whether
 * its call failed, which decides if the message shows.
 */
package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// The ClipControls composable lays out the clip controls (clip, speed
// toggle and stop buttons) and shows an error message when a clip fails.

@Composable
fun ClipControls(
    audio: Audio,
    id: String,
    text: String = "",
) {
    // Starts at 1.0; any value other than 0.75 or 1.0 falls to 0.75 on the next toggle.
    var speed by remember { mutableStateOf(1.0f) }
    // True only after the latest clip call threw; a later successful press sets it back to false.
    var error by remember { mutableStateOf(false) }
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // runCatching turns an exception from clip into the error flag instead of letting it
            // escape the click handler.
            OutlinedButton(
                onClick = { error = runCatching { audio.clip(id, speed) }.isFailure },
            ) { Text("🔊 קטע") }
            // Cycles the playback speed 0.75× → 1.0× → 1.25× and stops current playback.
            TextButton(onClick = {
                speed = when (speed) { 0.75f -> 1.0f; 1.0f -> 1.25f; else -> 0.75f }
                audio.stop()
            }) { Text("${speed}×") }
            // Stops playback but leaves the chosen speed unchanged.
            TextButton(onClick = { audio.stop() }) { Text("עצירה") }
        }
        // The message sits below the button row and ends with the caller's text.
        if (error) Text(
            "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u0642\u0637\u0639. $text",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
