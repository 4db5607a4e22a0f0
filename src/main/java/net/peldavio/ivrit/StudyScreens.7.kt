package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.ListeningCard(
    dialogue: Dialogue,
    sentence: Sentence,
    audio: Audio,
    line: MutableState<Int>,
    sound: MutableState<Int>,
    seeText: MutableState<Boolean>,
    seeArabic: MutableState<Boolean>
) {
    Text(dialogue.title, style = MaterialTheme.typography.titleLarge)
    // The counter is one-based: index 0 shows as 1.
    Text("جملة ${line.value + 1} من ${dialogue.lines.size} · صوت اصطناعي")
    // 0 = clear, 1 = phone, 2 = light noise; missing variants fall back to the clear clip
    val clip = when (sound.value) { 1 -> sentence.phoneAudio; 2 -> sentence.noiseAudio; else -> sentence.audio }
    ClipControls(
        audio = audio,
        id = clip ?: sentence.audio
    )
    // Chips appear only when both variant clips exist.
    if (sentence.phoneAudio != null && sentence.noiseAudio != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Label order must match the sound codes, since each chip stores its index as the
            // sound value.
            listOf("واضح", "هاتف", "ضوضاء خفيفة").forEachIndexed { index, label ->
                FilterChip(selected = sound.value == index, onClick = { audio.stop(); sound.value = index }, label = { Text(label) })
            }
        }
    }
    if (seeText.value) Hebrew(sentence.he)
    if (seeArabic.value) Text(sentence.ar, style = MaterialTheme.typography.bodyLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = { seeText.value = !seeText.value }) { Text("العبري") }
        TextButton(onClick = { seeArabic.value = !seeArabic.value }) { Text("العربي") }
    }
    // Stopping first keeps the old clip from playing over the next sentence. The modulo wraps, so
    // index 4 of 5 lines becomes 0. Zero lines would divide by zero.
    Action("الجملة التالية", { audio.stop(); line.value = (line.value + 1) % dialogue.lines.size })
}

/** يفتح تمرين الاختبار المختار. */
private fun openLesson(exercise: (String) -> Unit, selectedTest: Lesson) = exercise(selectedTest.id)
