package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The Speak screen: heading, the teacher and device card, the speech tester, and the scenario list
// (scenarios from the learner's tracks first, at most five).
@Composable
fun Speak(pack: Pack, profile: Preferences, linked: Boolean, capabilities: Capabilities, open: (String) -> Unit) { Heading("التحدّث", "اسمع العبارة، ردّ بصوتك، وراجع ما فهمه النظام."); CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) { Text("المعلّم الشخصي", style = MaterialTheme.typography.titleLarge); Text(if (linked && capabilities.teacher) "احكِ بالعبرية أو اطلب شرحًا بالعربية." else "اربط جهازك بالخادم لتستخدم المحادثة التفاعلية."); Action(if (linked) "افتح المعلّم" else "ربط الجهاز", { open(if (linked) "teacher" else "settings") }) }; Item("مختبر التحدّث", "قراءة بصوت مرتفع وتقليد الجمل") { open("speech") }; Section("حوارات موجهة"); pack.scenarios.sortedByDescending { it.track in profile.tracks }.take(5).forEach { Item(it.title, it.environment) { open("scenario:${it.id}") } } }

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
    val phraseState = rememberSaveable { mutableStateOf(false) }
    var phrase by phraseState
    // Restarts at the first entry whenever the word/phrase mode changes.
    val indexState = rememberSaveable(phrase) { mutableStateOf(0) }
    val index by indexState
    val line = queue[if (phrase) 1 else 0][index]
    val scope = rememberCoroutineScope()
    // One id per screen instance, kept across recreation and sent with every confirmation.
    val session = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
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
        val verdictState = remember { mutableStateOf<Boolean?>(null) }
        val sendingState = remember { mutableStateOf(false) }
        val sendErrorState = remember { mutableStateOf(false) }
        val verdict by verdictState
        val sending by sendingState
        val sendError by sendErrorState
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
                            onRecognized(received, line, scope, sendingState, sendErrorState, repository, pack, session, verdictState)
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
            // Wraps after the last entry. With 5 entries, index 4 goes back to 0.
            advancePhrase(audio, queue, indexState, phraseState)
        }, !sending)
    }
}

@Composable fun TeacherScreen(
    pack: Pack, profile: Preferences, repository: Repository, audio: Audio,
    linked: Boolean, capability: Capabilities, open: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<Conversation>() }
    val trackState = rememberSaveable { mutableStateOf(profile.tracks.firstOrNull() ?: "general") }
    val modeState = rememberSaveable { mutableStateOf("free") }
    var language by rememberSaveable { mutableStateOf("he") }
    val typedState = rememberSaveable { mutableStateOf("") }
    val statusState = remember { mutableStateOf("") }
    val jobState = remember { mutableStateOf<Job?>(null) }
    var track by trackState
    var mode by modeState
    var typed by typedState
    var status by statusState
    val job by jobState
    var playback by remember { mutableStateOf<Job?>(null) }

    // Stops any running playback before speaking the given text.
    fun play(text: String, locale: String) {
        // Cancels any previous clip first, so two texts never play over each other.
        playback?.cancel()
        status = ""
        playback = scope.launch {
            try {
                val ok = audio.say(text, locale)
                // A false result means dynamic speech is unavailable on this device, not that an
                // exception occurred.
                if (!ok) status = "الصوت الديناميكي غير متاح لهذا الجهاز."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = "تعذّر تشغيل الصوت الديناميكي."
            }
        }
    }

    Heading("المعلّم الشخصي", "تحدّث بالعبرية أو اطلب شرحًا بالعربية.")
    // An unpaired device shows explanatory copy and a pairing action instead of the teacher.
    if (!linked) {
        CardPanel { Text("المعلّم الشخصي يحتاج إلى رابط آمن. التدريب المحلي يبقى متاحًا بلا حساب أو مزامنة.") }
        Action("ربط الجهاز") { open("settings") }
        Item("جرّب حوارًا موجّهًا", "تمارين متاحة دون اتصال") { open("listening") }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        listOf("free" to "محادثة", "guided" to "درس موجّه", "short" to "تدريب سريع").forEach { (value, label) ->
            FilterChip(mode == value, { mode = value; messages.clear() }, { Text(label) }, enabled = job == null)
        }
    }
    // The profile's own tracks surface first.
    val visibleTracks = pack.tracks.sortedBy { it.id !in profile.tracks }
    // Moves to the next listed track, wrapping round, or keeps the current one when the pack has no tracks.
    OutlinedButton({ track = (visibleTracks.getOrNull(visibleTracks.indexOfFirst { it.id == track } + 1) ?: visibleTracks.firstOrNull())?.id ?: track }, enabled = job == null) {
        Text("المسار · " + visibleTracks.firstOrNull { it.id == track }?.name.orEmpty())
    }
    if (messages.isEmpty()) CardPanel {
        Text(
            when (mode) {
                "guided" -> "اطلب درسًا مثل: علّمني كيف أسأل عن موعد الوردية."
                "short" -> "اختَر عبارة تحتاجها واطلب تدريبًا قصيرًا عليها."
                else -> "ابدأ بتحية أو سؤال، مثل: كيف أطلب من الشخص أن يتكلم ببطء؟"
            }
        )
    }
    // Only the last six exchanges are drawn, but earlier ones stay in messages until the mode
    // changes.
    messages.takeLast(6).forEach { message ->
        CardPanel { Text(message.submitted) }
        CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
            Hebrew(message.output.hebrew)
            Text(message.output.explanation)
            if (message.output.correction.isNotBlank()) Hebrew(message.output.correction)
            Text(
                message.output.exercise, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { play(message.output.hebrew, "he") }) { Text("استماع بالعبرية") }
                TextButton(onClick = { play(message.output.explanation, "ar") }) { Text("▶🔊 عربي") }
            }
        }
    }
    OutlinedTextField(
        typed,
        { typed = it.take(1_200) },
        Modifier.fillMaxWidth().testTag("teacher-input"),
        enabled = job == null,
        label = { Text("اكتب سؤالك أو ارفع ملاحظة تدريب") },
        minLines = 2
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(language == "he", { language = "he" }, { Text("إدخال عبري") })
        FilterChip(language == "ar", { language = "ar" }, { Text("إدخال عربي") })
    }
    // Keyed on the language so switching it gives a fresh voice input.
    key(language) {
        VoiceInput(repository, audio, language, capability.transcription && job == null) { typed = it.text }
    }
    Action(if (job == null) "إرسال للمعلّم" else "المعلّم يكتب…", {
        scope.launch {
            // Checked again inside the coroutine because a second click can arrive before
            // recomposition disables the button.
            if (typed.isBlank() || job != null) return@launch
            // The draft stays in typed until a reply arrives, so a failed request keeps it.
            val submitted = typed
            status = ""
            // Started only once stored in job; teacherSendRequest clears it when the request
            // ends, however it ends.
            val active = scope.launch(start = CoroutineStart.LAZY) {
                teacherSendRequest(messages, repository, submitted, trackState, modeState, typedState, statusState, jobState)
            }
            jobState.value = active
            active.start()
        }
    }, enabled = job == null && typed.isNotBlank())
    // Cancelling runs the finally block of teacherSendRequest, which clears job and re-enables input.
    if (job != null) TextButton({ job?.cancel() }) { Text("إيقاف الطلب الحالي") }
    if (status.isNotBlank()) { Text(status, color = MaterialTheme.colorScheme.error); Item("الانتقال إلى حوار موجّه دون اتصال") { open("listening") } }
}

@Composable
fun ScenarioScreen(scenario: Scenario, pack: Pack, repository: Repository, audio: Audio, linked: Boolean, capabilities: Capabilities, back: () -> Unit) {
    val scope = rememberCoroutineScope(); val indexState = rememberSaveable { mutableStateOf(0) }; val session = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }; val aiSession = rememberSaveable { mutableStateOf<String?>(null) }; val variation = rememberSaveable { mutableStateOf("") }
    var index by indexState
    ScrollToTop(index); Heading(scenario.title, scenario.environment)
    // An index past the last step shows the summary and skips the step UI.
    if (index >= scenario.steps.size) { CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) { Text("اكتملت المحاكاة", style = MaterialTheme.typography.titleLarge); scenario.steps.forEach { Text("✓ ${it.objective}") } }; Action("إنهاء", back); return }
    // Progress is index / size, so index 2 of 4 steps shows 0.5.
    val step = scenario.steps[index]; Text(scenario.context); LinearProgressIndicator(progress = { index.toFloat() / scenario.steps.size }, modifier = Modifier.fillMaxWidth())
    // Each step gets its own answer, hint and evaluation state.
    key(index) {
        // These use remember, not rememberSaveable, so the transcript, the running job and the
        // start time reset when the activity is recreated.
        val answerState = rememberSaveable { mutableStateOf("") }; val hintState = rememberSaveable { mutableStateOf(false) }; val showText = rememberSaveable { mutableStateOf(false) }; val outcomeState = rememberSaveable { mutableStateOf<Boolean?>(null) }; val noteState = rememberSaveable { mutableStateOf<String?>(null) }; val capturedState = remember { mutableStateOf<Transcript?>(null) }; val jobState = remember { mutableStateOf<Job?>(null) }; val begin = remember { SystemClock.elapsedRealtime() }
        var answer by answerState; var hint by hintState; val outcome by outcomeState; val note by noteState; var captured by capturedState; val job by jobState
        // Replies are capped at 350 characters. Editing drops the captured transcript so it can't
        // describe changed text.
        CardPanel { stepContent(step, audio, showText, variation, this) }; OutlinedTextField(answer, { answer = it.take(350); captured = null }, Modifier.fillMaxWidth().testTag("scenario-reply"), enabled = job == null && outcome != true, label = { Text("מה תגיד/י בעברית") })
        val canRecord = linked && capabilities.transcription && job == null && outcome != true
        VoiceInput(repository, audio, "he", canRecord, { captured = it; answer = it.text })
        if (hint) CardPanel { Text("مثال مناسب"); Hebrew(step.accepted.first()) }; note?.takeIf { it.isNotBlank() }?.let { Text(it) }
        if (outcome == true) Action("تابع", { audio.stop(); index++ }) else {
            Action(if (job == null) "تحقّق من الرد" else "جارٍ التقييم…", {
                // submitScenarioResponse clears job afterward, which re-enables input.
                submitAnswer(step, scope, answerState, linked, capabilities, repository, scenario, pack, begin, aiSession, indexState, noteState, capturedState, session, hintState, variation, outcomeState, jobState)
            }, job == null && answer.isNotBlank())
            TextButton({ hint = true }, enabled = job == null) { Text("عرض مثال") }
        }
    }
}

private fun readIndex(index: MutableState<Int>): Int = index.value
private fun writeIndex(index: MutableState<Int>, value: Int) { index.value = value }
fun readSession(session: MutableState<String>): String = session.value
fun readAiSession(aiSession: MutableState<String?>): String? = aiSession.value
fun writeAiSession(aiSession: MutableState<String?>, value: String?) { aiSession.value = value }
fun writeVariation(variation: MutableState<String>, value: String) { variation.value = value }
private fun readVariation(variation: MutableState<String>): String = variation.value
/**
 * Fraction of the scenario reached, counting the current step as done. With 4 steps, index 0 gives
 * 0.25 and the last index gives 1.0. With no steps it divides by 0f and gives Infinity, not a
 * fraction.
 */
private fun progress(scenario: Scenario, index: MutableState<Int>): Float = (readIndex(index) + 1) / scenario.steps.size.toFloat()
private fun readAnswer(answer: MutableState<String>): String = answer.value
private fun writeAnswer(answer: MutableState<String>, value: String) { answer.value = value }
fun readHint(hint: MutableState<Boolean>): Boolean = hint.value
private fun writeHint(hint: MutableState<Boolean>, value: Boolean) { hint.value = value }
private fun readShowText(showText: MutableState<Boolean>): Boolean = showText.value
private fun writeShowText(showText: MutableState<Boolean>, value: Boolean) { showText.value = value }
private fun readOutcome(outcome: MutableState<Boolean?>): Boolean? = outcome.value
fun writeOutcome(outcome: MutableState<Boolean?>, value: Boolean?) { outcome.value = value }
fun readNote(note: MutableState<String?>): String? = note.value
fun writeNote(note: MutableState<String?>, value: String?) { note.value = value }
fun readCaptured(captured: MutableState<Transcript?>): Transcript? = captured.value
private fun writeCaptured(captured: MutableState<Transcript?>, transcript: Transcript) { captured.value = transcript }
private fun readJob(job: MutableState<Job?>): Job? = job.value
/**
 * Takes only a non-null Job, so this setter never clears the slot.
 */
fun writeJob(job: MutableState<Job?>, value: Job) { job.value = value }

@Composable
private fun stepContent(
    step: Step,
    audio: Audio,
    showText: MutableState<Boolean>,
    variation: MutableState<String>,
    panel: ColumnScope,
) {
    Text(step.objective, style = MaterialTheme.typography.titleLarge)
    // A blank variation hides the line rather than showing an empty Hebrew block.
    if (readVariation(variation).isNotBlank()) Hebrew(readVariation(variation))
    ClipControls(audio, step.audio)
    if (readShowText(showText)) Hebrew(step.prompt)
    TextButton({ writeShowText(showText, !readShowText(showText)) }) {
        // The label follows the current state, naming the action the button will take.
        Text(if (readShowText(showText)) "أخفِ النص" else "أظهر الكلام العبري")
    }
}

private fun submitAnswer(
    step: Step,
    scope: CoroutineScope,
    answer: MutableState<String>,
    linked: Boolean,
    capabilities: Capabilities,
    repository: Repository,
    scenario: Scenario,
    pack: Pack,
    begin: Long,
    aiSession: MutableState<String?>,
    index: MutableState<Int>,
    note: MutableState<String?>,
    captured: MutableState<Transcript?>,
    session: MutableState<String>,
    hint: MutableState<Boolean>,
    variation: MutableState<String>,
    outcome: MutableState<Boolean?>,
    job: MutableState<Job?>,
) {
    // Trimming here means surrounding spaces never affect matching or what submitScenarioResponse receives.
    val response = readAnswer(answer).trim()
    // Computed before launching so the local match and the coroutine both use the answer as
    // trimmed at submit time, not later edits.
    val local = acceptedResponse(response, step.accepted)
    // The launched Job is stored so it can be reached later, and submitScenarioResponse gets the same state
    // to work with.
    writeJob(
        job,
        scope.launch(start = CoroutineStart.LAZY) {
            submitScenarioResponse(
                local = local,
                linked = linked,
                capabilities = capabilities,
                repository = repository,
                response = response,
                scenario = scenario,
                pack = pack,
                step = step,
                start = begin,
                aiSession = aiSession,
                index = index,
                note = note,
                captured = captured,
                session = session,
                hint = hint,
                variation = variation,
                outcome = outcome,
                job = job,
            )
        },
    )
    // Started only once stored: a check that ends at once still clears the slot.
    job.value?.start()
}
