package net.peldavio.ivrit

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

@Composable
fun Listening(pack: Pack, audio: Audio, exercise: (String) -> Unit) {
    Heading("مختبر الاستماع", "استمع أولًا، ثم أظهر النص أو الترجمة عند الحاجة.")
    // Requires at least one dialogue; first() throws on an empty list.
    var selectedId by rememberSaveable { mutableStateOf(pack.dialogues.first().id) }
    val dialogue = pack.dialogues.first { it.id == selectedId }
    // Keyed on selectedId, so picking another dialogue restarts at its first line.
    var line by rememberSaveable(selectedId) { mutableStateOf(0) }
    // Keyed on dialogue and line, so the text reveal resets to hidden whenever either changes.
    var seeText by rememberSaveable(selectedId, line) { mutableStateOf(false) }
    var seeArabic by rememberSaveable(selectedId, line) { mutableStateOf(false) }
    val sentence = pack.sentences.first { it.id == dialogue.lines[line] }
    // Not keyed, so the sound choice carries across dialogues and lines.
    var sound by rememberSaveable { mutableStateOf(0) }
    CardPanel(container = MaterialTheme.colorScheme.secondaryContainer) { ListeningCard(dialogue, sentence, audio, line, { line = it }, sound, { sound = it }, seeText, { seeText = it }, seeArabic, { seeArabic = it }) }
    pack.lessons
        .firstOrNull { it.track == dialogue.track && it.exercises.any { item -> item.skill == "listening" } }
        ?.let { Item("اختبر الفهم") { exercise(it.id) } }
    Section("الحوارات")
    pack.dialogues.filter { it.id != selectedId }.forEach {
        // Stops current playback before switching.
        Item(it.title) { audio.stop(); selectedId = it.id }
    }
}
