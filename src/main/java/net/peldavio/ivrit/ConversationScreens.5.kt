package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ScenarioScreen(scenario: Scenario, pack: Pack, repository: Repository, audio: Audio, linked: Boolean, capabilities: Capabilities, back: () -> Unit) {
    val scope = rememberCoroutineScope(); var index by rememberSaveable { mutableStateOf(0) }; val session by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }; var aiSession by rememberSaveable { mutableStateOf<String?>(null) }; var variation by rememberSaveable { mutableStateOf("") }
    ScrollToTop(index); Heading(scenario.title, scenario.environment)
    // An index past the last step shows the summary and skips the step UI.
    if (index >= scenario.steps.size) { CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) { Text("اكتملت المحاكاة", style = MaterialTheme.typography.titleLarge); scenario.steps.forEach { Text("✓ ${it.objective}") } }; Action("إنهاء", back); return }
    // Progress is index / size, so index 2 of 4 steps shows 0.5.
    val step = scenario.steps[index]; Text(scenario.context); LinearProgressIndicator(progress = { index.toFloat() / scenario.steps.size }, modifier = Modifier.fillMaxWidth())
    // Each step gets its own answer, hint and evaluation state.
    key(index) {
        // These use remember, not rememberSaveable, so the transcript, the running job and the
        // start time reset when the activity is recreated.
        var answer by rememberSaveable { mutableStateOf("") }; var hint by rememberSaveable { mutableStateOf(false) }; var showText by rememberSaveable { mutableStateOf(false) }; var outcome by rememberSaveable { mutableStateOf<Boolean?>(null) }; var note by rememberSaveable { mutableStateOf("") }; var captured by remember { mutableStateOf<Transcript?>(null) }; var job by remember { mutableStateOf<Job?>(null) }; val begin = remember { SystemClock.elapsedRealtime() }
        // Replies are capped at 350 characters. Editing drops the captured transcript so it can't
        // describe changed text.
        CardPanel { StepPrompt(step, audio, showText, { showText = it }, variation) }; OutlinedTextField(answer, { answer = it.take(350); captured = null }, Modifier.fillMaxWidth().testTag("scenario-reply"), enabled = job == null && outcome != true, label = { Text("מה תגיד/י בעברית") })
        val canRecord = linked && capabilities.transcription && job == null && outcome != true
        VoiceInput(repository, audio, "he", canRecord, { captured = it; answer = it.text })
        if (hint) CardPanel { Text("مثال مناسب"); Hebrew(step.accepted.first()) }; if (note.isNotBlank()) Text(note)
        if (outcome == true) Action("تابع", { audio.stop(); index++ }) else {
            Action(if (job == null) "تحقّق من الرد" else "جارٍ التقييم…", {
                // Either path clears job afterward, which re-enables input. A failure or
                // cancellation sets outcome to false.
                job = scope.launch {
                    runCatching {
                        // The transcript goes along only while its text still matches the answer.
                        // The elapsed time counts from when this step's state was first created.
                        // Without an AI session, the id falls back to "demo-" plus the 1-based
                        // step number.
                        val r = repository.evaluateScenario(scenario, pack, step, answer, linked && capabilities.evaluation, aiSession?.plus("-${index + 1}") ?: "demo-${index + 1}", session, variation, SystemClock.elapsedRealtime() - begin, captured?.takeIf { it.text == answer })
                        outcome = r.passed; note = r.feedback; if (r.passed) hint = false
                    }.onFailure { outcome = false; note = if (it is kotlinx.coroutines.CancellationException) "تم إلغاء التقييم." else "تعذر تقييم هذا الرد. لم يتم احتساب محاولة. كرر المحاولة أو تابع في وضع السطر الواحد." }; job = null
                }
            }, job == null && answer.isNotBlank())
            TextButton({ hint = true }, enabled = job == null) { Text("عرض مثال") }
        }
    }
}
