package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.UUID

// Speech practice screen: builds the phrase queue for the chosen pack and profile, then shows
// the current phrase, voice input and the confirm and retry steps.
@Composable
fun SpeechPractice(pack: Pack, profile: Preferences, repository: Repository, audio: Audio, available: Boolean) {
    // Rebuilt only when the pack or the profile's tracks change. Within each list, entries on the
    // profile's tracks come first and the rest keep pack order.
    val queue = remember(pack, profile.tracks) {
        val words = pack.vocabulary.filter { it.category != "letter" }
            .sortedByDescending { it.track in profile.tracks }
            .map { SayLine(it.id, it.id, it.vocalized, it.ar, it.audio) }
        // Dialogue lines whose sentence id has no match in the pack are dropped.
        val lines = pack.dialogues.sortedByDescending { it.track in profile.tracks }
            .flatMap { dialogue ->
                dialogue.lines.mapNotNull { sentenceId ->
                    val sentence = pack.sentences.firstOrNull { it.id == sentenceId } ?: return@mapNotNull null
                    // Each dialogue line is recorded against the first item of the first lesson on
                    // the dialogue's track.
                    val item = pack.lessons.first { it.track == dialogue.track }.items.first()
                    SayLine(item, sentence.id, sentence.he, sentence.ar, sentence.audio)
                }
            }
        // Slot 0 holds words and slot 1 holds phrases, matching the `phrase` flag.
        listOf(words, lines)
    }
    var phrase by rememberSaveable { mutableStateOf(false) }
    // Restarts at the first entry whenever the word/phrase mode changes.
    var index by rememberSaveable(phrase) { mutableStateOf(0) }
    val line = queue[if (phrase) 1 else 0][index]
    val scope = rememberCoroutineScope()
    // One id per screen instance, kept across recreation and sent with every confirmation.
    var session by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    Heading("مختبر التحدّث")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(!phrase, { audio.stop(); phrase = false }, { Text("كلمة") })
        FilterChip(phrase, { audio.stop(); phrase = true }, { Text("عبارة") })
    }
    // Keyed on the line, so moving to another entry resets the transcript, verdict and error
    // state.
    key(line.id) {
        // `null` while the transcript is unconfirmed; afterwards whether the phrase was recalled.
        var transcript by remember { mutableStateOf<Transcript?>(null) }
        var verdict by remember { mutableStateOf<Boolean?>(null) }
        var sending by remember { mutableStateOf(false) }
        var sendError by remember { mutableStateOf(false) }
        CardPanel {
            Hebrew(line.he, true)
            Text(line.ar)
            ClipControls(audio, line.clip)
            Text("استمع ثم كرّر بصوتك.")
        }
        VoiceInput(
            repository = repository,
            audio = audio,
            language = "he",
            enabled = available && !sending && verdict == null,
            onResult = { result -> transcript = result }
        )
        if (!available) {
            Text("يمكنك الاستماع والتكرار الآن. التسجيل للتعرّف يتطلب اتصالًا بخادم مهيّأ.")
        }
        transcript?.let { received ->
            CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
                Text("النص المُلتقط")
                Hebrew(received.text, false)
                val decided = verdict
                if (decided == null) {
                    Text("هل هذا ما قلته؟ التأكيد يُقيّم الاسترجاع.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Action("أكّد النص", {
                            sending = true
                            sendError = false
                            scope.launch {
                                repository.confirmTranscript(received, line.item, pack.id, session)
                                    .onSuccess { verdict = it.matched }
                                    .onFailure { sendError = true }
                                // Runs after success and after failure, re-enabling the buttons
                                // either way.
                                sending = false
                            }
                        }, !sending, false)
                        OutlinedButton(
                            onClick = { transcript = null },
                            enabled = !sending
                        ) { Text("أعد التسجيل") }
                    }
                } else {
                    Text(
                        if (decided) "استرجعت العبارة المطلوبة." else "جرّب العبارة من جديد بعد الاستماع."
                    )
                }
                if (sendError) Text("تعذّر حفظ المحاولة.", color = MaterialTheme.colorScheme.error)
            }
        }
        Action("العبارة التالية", {
            audio.stop()
            // Wraps after the last entry. With 5 entries, index 4 goes back to 0.
            index = if (index == queue[if (phrase) 1 else 0].lastIndex) 0 else index + 1
        }, !sending)
    }
}
