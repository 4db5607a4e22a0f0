/*
 * Compose screens for a Hebrew course with an Arabic interface: word cards, a searchable word
 * list, track and practice menus, a lesson runner, a single-exercise question view, a listening
 * lab, a spaced review round and a progress summary. Every screen reads course content from Pack
 * and the learner's history as a list of Attempt records. Answers travel from a Question view
 * through its onAnswer callback into attempt(), and then into Repository.add. Scores and review
 * state are derived from those records by lessonScore and reviews. Navigation leaves through open
 * callbacks that carry route strings such as "lesson:<id>" or "assessment:<id>".
 */
package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun WordPanel(word: Word, profile: Preferences, audio: Audio) {
    // The assist state is keyed by word id and level, so it resets when either changes. It starts
    // on for levels 1 and 2. For example, a level-3 learner sees each card first without vowels
    // and without pronunciation.
    var assist by rememberSaveable(word.id, profile.level) { mutableStateOf(profile.level <= 2) }
    CardPanel {
        // Letters always show their plain form large, and with assist on the vocalized form
        // follows underneath. Other words swap to the vocalized form when assist is on.
        Hebrew(if (word.category == "letter" || !assist) word.he else word.vocalized, large = true)
        if (word.category == "letter" && assist) Hebrew(word.vocalized)
        // The Arabic meaning appears when assist is on or the level is at most 3. From level 4
        // with assist off, only the Hebrew (plus English, if enabled) remains.
        if (assist || profile.level <= 3) Text(word.ar, style = MaterialTheme.typography.bodyLarge)
        // Pronunciation needs assist and level 1 or 3 and above, so level 2 never gets it even
        // with assist on.
        if (assist && (profile.level == 1 || profile.level >= 3)) Text(word.pronunciation)
        if (profile.englishHelp) Text(word.en)
        ClipControls(audio, word.audio)
        // The toggle is local to this card and does not change profile.level.
        TextButton(onClick = { assist = !assist }) {
            Text(if (assist) "أخفِ المساعدة" else "أظهر المساعدة")
        }
    }
}

@Composable
fun Library(pack: Pack, profile: Preferences, audio: Audio) {
    var query by rememberSaveable { mutableStateOf("") }
    // Page size starts over whenever the query changes
    var count by rememberSaveable(query) { mutableStateOf(20) }
    // The filter is recomputed only when query or pack change. Both the needle and every field
    // pass through normalizeAnswer, so matching follows that normalization. A blank needle keeps
    // the whole vocabulary.
    val words = remember(query, pack) {
        val needle = normalizeAnswer(query)
        pack.vocabulary.filter { needle.isEmpty() || listOf(it.he, it.ar, it.en, it.pronunciation).any { v -> normalizeAnswer(v).contains(needle) } }
    }
    Heading("قاموس التعلّم", "${words.size} نتيجة")
    // Input is clipped to 80 characters before it becomes the query.
    OutlinedTextField(query, { query = it.take(80) }, label = { Text("بحث بالعربية/العبرية/النطق") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    // key(it.id) ties each WordPanel's saved assist state to its word while the filtered list
    // shifts.
    words.take(count).forEach { key(it.id) { WordPanel(it, profile, audio) } }
    // Each tap reveals 20 more. With 45 results the count goes 20, 40, 60, and the button
    // disappears after the second tap.
    if (count < words.size) OutlinedButton(onClick = { count += 20 }) { Text("المزيد") }
}

@Composable
fun TrackPage(pack: Pack, trackId: String, attempts: List<Attempt>, open: (String) -> Unit) {
    // An unknown track id renders nothing.
    val track = pack.tracks.firstOrNull { it.id == trackId } ?: return
    Heading(track.name, track.description)
    Section("الدروس")
    pack.lessons.filter { it.track == trackId }.forEach { lesson ->
        val best = lessonScore(lesson, attempts)
        Item(
            lesson.title,
            if (best != null) {
                "أفضل نتيجة: $best٪"
            } else {
                "${lesson.exercises.size} تمرين"
            },
        ) { open("lesson:${lesson.id}") }
    }
    Section("محاكاة")
    pack.scenarios.filter { it.track == trackId }.forEach { scenario ->
        Item(scenario.title, scenario.environment) { open("scenario:${scenario.id}") }
    }
    // Only the track's day-7 assessments are listed, appended directly after the scenario items
    // without a heading of their own.
    pack.assessments.filter { it.track == trackId && it.day == 7 }.forEach { assessment ->
        Item(assessment.title) { open("assessment:${assessment.id}") }
    }
}

// Continues the session with the most recent attempt on this lesson at its first
// unanswered exercise; otherwise starts a fresh session from the beginning.
internal fun resumeLesson(lesson: Lesson, all: List<Attempt>): Resume {
    // These ids restrict the history to attempts that belong to this lesson.
    val ids = lesson.exercises.map { exercise -> exercise.id }.toSet()
    // Attempts are grouped by session, and the session whose newest occurredAt string is greatest
    // is chosen.
    val latest = all.filter { item -> item.exerciseId in ids }.groupBy { it.sessionId }.values.maxByOrNull { group -> group.maxOf { it.occurredAt } }
    val done = latest.orEmpty().map { it.exerciseId }.toSet()
    // Gives the index of the first exercise that the chosen session has not answered, or -1 when
    // it answered all of them.
    val next = lesson.exercises.indexOfFirst { it.id !in done }
    // Resuming needs next > 0. When the session finished the lesson (-1), or never answered the
    // first exercise (0), a new random session starts at 0. For example, 5 exercises with the
    // first two answered gives Resume(session, 2).
    return if (latest != null && next > 0) Resume(latest.first().sessionId, next) else Resume(UUID.randomUUID().toString(), 0)
}

/**
 * Builds one Attempt with a random id and the current instant as an ISO-8601 string. elapsed is
 * clamped to 0..86,400,000 ms (one day), so a negative value becomes 0.
 */
fun attempt(pack: Pack, session: String, exercise: String, item: String, skill: String, type: String, correct: Boolean?, hint: Boolean = false, elapsed: Long = 0, confidence: Double? = null) = Attempt(
    id = UUID.randomUUID().toString(),
    sessionId = session,
    itemId = item,
    exerciseId = exercise,
    packVersion = pack.version,
    occurredAt = Instant.now().toString(),
    skill = skill,
    exerciseType = type,
    correct = correct,
    hint = hint,
    responseMs = elapsed.coerceIn(0, 86_400_000L),
    confidence = confidence,
)

@Composable fun LessonScreen(lesson: Lesson, pack: Pack, profile: Preferences, attempts: List<Attempt>, repository: Repository, audio: Audio, assessment: Boolean, back: () -> Unit) {
    // The resume point is computed once per lesson id from the attempts present at first
    // composition. Attempts added during the session do not move it.
    val resume = remember(lesson.id) { resumeLesson(lesson, attempts) }
    var sessionId by rememberSaveable(lesson.id) { mutableStateOf(resume.id) }
    var index by rememberSaveable(lesson.id) { mutableStateOf(resume.count) }
    // A resumed session or an assessment skips the introduction page.
    var started by rememberSaveable(lesson.id) { mutableStateOf(resume.count > 0 || assessment) }
    var reviewWords by rememberSaveable(lesson.id) { mutableStateOf(false) }
    Heading(lesson.title, if (assessment) "التقييم" else "وحدة ${lesson.day}")
    if (!started) {
        CardPanel { Text(lesson.introduction, style = MaterialTheme.typography.bodyLarge) }
        Action("ابدأ التمارين") { started = true }
        OutlinedButton(onClick = { reviewWords = !reviewWords }) { Text(if (reviewWords) "إخفاء المفردات" else "تصفّح مفردات الدرس") }
        if (reviewWords) {
            // Lesson item ids missing from pack.words are silently skipped.
            val wordsById = remember(pack) { pack.words }
            lesson.items.forEach { id -> wordsById[id]?.let { WordPanel(it, profile, audio) } }
        }
        return
    }
    if (index >= lesson.exercises.size) {
        val ids = lesson.exercises.map { it.id }.toSet()
        // Only this session's attempts on this lesson's exercises count toward the summary.
        val answered = attempts.filter { it.sessionId == sessionId && it.exerciseId in ids }
        // Integer percentage of unhinted correct answers. For example, 7 of 8 gives 700 / 8 = 87.
        val score = answered.count { it.correct == true && !it.hint } * 100 / lesson.exercises.size
        CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
            Text("أكملت ${lesson.exercises.size} تمرينًا", style = MaterialTheme.typography.titleLarge)
            Text("${score}٪ إجابات صحيحة من دون تلميح")
            if (score < 80) Text("راجع التمارين اللي احتجت فيها مساعدة، ثم جرّب مرة ثانية.")
        }
        Action("إنهاء") {
            // For the placement lesson, the score sets the level: 87 or more gives 3, 75 or more
            // gives 2, anything lower gives 1. So 7/8 (87) gives 3 and 6/8 (75) gives 2.
            if (lesson.id == "placement") repository.save(profile.copy(level = if (score >= 87) 3 else if (score >= 75) 2 else 1))
            back()
        }
        return
    }
    // The bar counts the current exercise as begun, so the first of four shows 0.25.
    LinearProgressIndicator({ (index + 1f) / lesson.exercises.size }, Modifier.fillMaxWidth())
    Text("تمرين ${index + 1} من ${lesson.exercises.size}")
    val exercise = lesson.exercises[index]
    // Keyed by exercise so each exercise starts with fresh state.
    key(exercise.id) {
        Question(
            // Assisted reading shows the vocalized form to learners up to level 2.
            exercise = if (exercise.skill == "assisted-reading" && profile.level <= 2) pack.words[exercise.item]?.let { exercise.copy(vocalized = it.vocalized) } ?: exercise else exercise,
            audio = audio,
            assessment = assessment,
            onAnswer = { isCorrect, hinted, elapsed ->
                val skill = if (lesson.id == "retention-check") "retention" else exercise.skill
                val mode = when { assessment -> "assessment"; exercise.skill == "listening" -> "listening"; else -> "choice" }
                repository.add(attempt(pack, sessionId, exercise.id, exercise.item, skill, mode, isCorrect, hinted, elapsed))
            },
            next = { audio.stop(); index++ },
        )
    }
}

@Composable
private fun Question(
    exercise: Exercise,
    audio: Audio,
    assessment: Boolean,
    onAnswer: suspend (correct: Boolean, hinted: Boolean, elapsedMs: Long) -> Unit,
    next: () -> Unit,
) {
    // ScrollToTop is keyed by the exercise id, so each new exercise gets its own scroll-to-top.
    ScrollToTop(exercise.id)
    val scope = rememberCoroutineScope()
    var answer by rememberSaveable { mutableStateOf("") }
    var result by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var hinted by rememberSaveable { mutableStateOf(false) }
    var showHint by rememberSaveable { mutableStateOf(false) }
    // submitting and saveError are plain remember state, so they reset if the screen is recreated.
    // The answer, result and hint flags are saved.
    var submitting by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf(false) }
    // The start time comes from the monotonic elapsedRealtime clock, taken at first composition,
    // so wall-clock changes do not affect the measured response time.
    val started = remember { SystemClock.elapsedRealtime() }
    val listening = exercise.skill == "listening"

    // Stores the answer; the outcome is shown only once it has been saved.
    fun submit(expected: Boolean) {
        scope.launch {
            submitting = true
            saveError = false
            val stored = runCatching {
                val elapsed = SystemClock.elapsedRealtime() - started
                onAnswer(expected, hinted, elapsed)
            }.isSuccess
            // result is set only after onAnswer completes, so the feedback and the Next button
            // never appear for an unsaved answer. On failure the check button stays available for
            // another try.
            if (stored) {
                result = expected
            } else {
                saveError = true
            }
            submitting = false
        }
    }
    CardPanel { CardContent(exercise, listening, audio, result, showHint) }
    // An exercise without choices takes a typed answer, limited to 120 characters and locked once
    // a result exists.
    if (exercise.choices.isEmpty()) {
        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it.take(120) },
            label = { Text("ترجمة أو كتابة بالعبرية") },
            modifier = Modifier.fillMaxWidth(),
            enabled = result == null,
            singleLine = true,
        )
    } else {
        // Choices lock while a save is in flight and after the result is shown.
        exercise.choices.forEach { choice ->
            FilterChip(
                selected = choice == answer,
                onClick = { answer = choice },
                label = { Text(choice, style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.fillMaxWidth(),
                enabled = result == null && !submitting,
            )
        }
    }
    result?.let { correct ->
        CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
            Text(
                if (correct) "إجابة صحيحة" else "الإجابة: ${exercise.answer}",
                style = MaterialTheme.typography.titleMedium,
            )
            if (listening) Hebrew(exercise.prompt)
            // The explanation is skipped when it would only repeat the answer.
            if (exercise.explanation != exercise.answer) {
                Text(exercise.explanation)
            }
        }
        Action("التالي", next)
    } ?: run {
        // Correctness is decided from the current answer at the moment of the tap and passed into
        // submit.
        Action("تحقّق", { submit(expected = exercise.accepts(answer)) }, enabled = !submitting && answer.isNotBlank())
        // Assessments offer no hint button.
        if (!assessment) {
            TextButton(
                onClick = {
                    showHint = !showHint
                    hinted = true
                },
                enabled = !submitting,
            ) { Text(if (showHint) "أخفِ التلميح" else "تلميح") }
        }
        if (saveError) {
            Text(
                "تعذّر حفظ الإجابة. بإمكانك المحاولة ثانية.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
fun Practice(pack: Pack, attempts: List<Attempt>, open: (String) -> Unit) {
    Heading("التدريب", "طبّق ما تعلّمته في مواقف قريبة من العمل.")
    // The "review" and "listening" routes open the review and listening screens of this file
    // through the caller's open handler.
    Item("مراجعة ذكية", "تمارين على الكلمات والمهارات التي تحتاج إلى استرجاع", action = { open("review") })
    Item("مختبر الاستماع", "حوارات قصيرة · تكرار وتحكّم في السرعة", action = { open("listening") })
    Section("المحاكاة المهنية")
    pack.scenarios.forEach { Item(it.title, it.environment, action = { open("scenario:" + it.id) }) }
    Section("التقييم")
    pack.assessments.forEach {
        // The subtitle is empty when the assessment has no score yet.
        val score = lessonScore(it, attempts)?.let { s -> "أفضل نتيجة: $s٪" }.orEmpty()
        Item(it.title, score, action = { open("assessment:" + it.id) })
    }
}

/** Shows one exercise, checks the answer and reports it through [onAnswer]. */
@Composable
private fun Question(
    exercise: Exercise,
    audio: Audio,
    onAnswer: suspend (ok: Boolean, ms: Long, hinted: Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    // This variant times the answer with the wall clock, and its state is plain remember, so it
    // resets when the screen is recreated.
    val start = remember { System.currentTimeMillis() }
    var answer by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<Boolean?>(null) }
    var hinted by remember { mutableStateOf(false) }
    var showHint by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val listening = exercise.skill == "listening"
    CardPanel { CardContent(exercise, listening, audio, result, showHint) }
    // The input controls and the check button are shown only until a result exists.
    if (result == null) {
        if (exercise.choices.isEmpty()) {
            OutlinedTextField(answer, { answer = it }, label = { Text("الإجابة") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        } else {
            // The selected choice gets a primary-colour border and a leading check mark.
            exercise.choices.forEach { choice -> OutlinedButton(onClick = { answer = choice }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, if (choice == answer) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)) { Hebrew(if (choice == answer) "✓  $choice" else choice, false) } }
        }
        if (failed) Text("تعذّر تسجيل النتيجة. حاول مرة أخرى.", color = MaterialTheme.colorScheme.error)
        Button(
            onClick = {
                busy = true
                failed = false
                val correct = exercise.accepts(answer)
                scope.launch {
                    // Note the callback order here: elapsed milliseconds come before the hinted
                    // flag. result is set only if onAnswer returns normally, and any exception
                    // sets failed instead.
                    try {
                        onAnswer(correct, System.currentTimeMillis() - start, hinted)
                        result = correct
                    } catch (e: Exception) {
                        failed = true
                    }
                    busy = false
                }
            },
            enabled = !busy && answer.isNotBlank(),
            shape = MaterialTheme.shapes.large,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy) "جارٍ التسجيل..." else "تحقق") }
    } else {
        // The tertiary container colour marks a correct answer, and the error container colour
        // marks a wrong one.
        Card(colors = CardDefaults.cardColors(if (result == true) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.errorContainer), shape = MaterialTheme.shapes.large, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (result == true) "إجابة صحيحة" else "تحتاج إلى مراجعة", fontWeight = FontWeight.SemiBold)
                // The correct answer is revealed only for a wrong multiple-choice answer.
                if (result != true && exercise.choices.isNotEmpty()) Hebrew(exercise.answer, false)
            }
        }
    }
    // Unlike the other Question, this hint button stays visible after the answer is checked.
    TextButton(onClick = {
        hinted = true
        showHint = !showHint
    }) {
        Text(if (showHint) "إخفاء التلميح" else "مساعدة")
    }
}

/** The exercise card: the task, the prompt (its vocalized form when given), the clip and the hint. */
@Composable
private fun CardContent(exercise: Exercise, listening: Boolean, audio: Audio, result: Boolean?, showHint: Boolean) {
    // The instruction depends on the skill. Skills other than listening and recognition choose
    // between "write" and "choose" by whether choices exist.
    Text(
        when (exercise.skill) {
            "listening" -> "استمع واختر المعنى"
            "recognition" -> "اختر الحرف الصحيح"
            else -> if (exercise.choices.isEmpty()) "اكتب المعنى" else "اختر المعنى"
        },
        style = MaterialTheme.typography.titleLarge
    )
    // Listening exercises hide the written prompt. Otherwise the vocalized form is preferred over
    // the plain prompt.
    if (!listening) Hebrew(exercise.vocalized ?: exercise.prompt, true)
    // The clip is offered up front for listening and assisted reading, otherwise only after answering.
    if (listening || exercise.skill == "assisted-reading" || result != null) ClipControls(audio, exercise.audio)
    // For listening, the hint reveals the prompt text itself, and for other skills it shows
    // exercise.hint.
    if (showHint) Hebrew(if (listening) exercise.prompt else exercise.hint)
}

// Typed answers accept every " / " alternative, and each one also without its part after the Arabic comma.
fun Exercise.accepts(answer: String): Boolean = if (choices.isEmpty()) {
    // For example, the answer "مرحبا، أهلا / سلام" yields the candidates "مرحبا، أهلا", "مرحبا",
    // "سلام" and "سلام", which are passed to acceptedResponse.
    acceptedResponse(answer, this.answer.split(" / ").flatMap { listOf(it, it.substringBefore('،')) })
} else {
    // Multiple-choice answers must equal the stored answer exactly.
    answer == this.answer
}

@Composable
fun Listening(pack: Pack, audio: Audio, exercise: (String) -> Unit) {
    Heading("مختبر الاستماع", "استمع أولًا، ثم أظهر النص أو الترجمة عند الحاجة.")
    // Starts on the first dialogue. first() throws on an empty list, so the pack is expected to
    // contain at least one dialogue.
    var selectedId by rememberSaveable { mutableStateOf(pack.dialogues.first().id) }
    val dialogue = pack.dialogues.first { it.id == selectedId }
    // The line index is keyed by the dialogue, so switching dialogues restarts at sentence 0.
    val line = rememberSaveable(selectedId) { mutableStateOf(0) }
    // Both reveal toggles are keyed by dialogue and line, so the text hides again on every new
    // sentence.
    val seeText = rememberSaveable(selectedId, line.value) { mutableStateOf(false) }
    val seeArabic = rememberSaveable(selectedId, line.value) { mutableStateOf(false) }
    // Each dialogue line holds a sentence id, which is looked up in pack.sentences.
    val sentence = pack.sentences.first { it.id == dialogue.lines[line.value] }
    // The sound variant is not keyed, so the chosen variant carries over between dialogues.
    val sound = rememberSaveable { mutableStateOf(0) }
    CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) { ListeningCard(dialogue, sentence, audio, line, sound, seeText, seeArabic) }
    // Links the first lesson of the dialogue's track that contains a listening exercise, and
    // passes that lesson's id to the callback.
    pack.lessons
        .firstOrNull { it.track == dialogue.track && it.exercises.any { item -> item.skill == "listening" } }
        ?.let { Item("اختبر الفهم") { exercise(it.id) } }
    Section("الحوارات")
    // Selecting another dialogue stops any playing clip first.
    pack.dialogues.filter { it.id != selectedId }.forEach {
        Item(it.title) { audio.stop(); selectedId = it.id }
    }
}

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
    // The displayed line number is 1-based.
    Text("جملة ${line.value + 1} من ${dialogue.lines.size} · صوت اصطناعي")
    // 0 = clear, 1 = phone, 2 = light noise; missing variants fall back to the clear clip
    val clip = when (sound.value) { 1 -> sentence.phoneAudio; 2 -> sentence.noiseAudio; else -> sentence.audio }
    ClipControls(
        audio = audio,
        id = clip ?: sentence.audio
    )
    // The variant chips appear only when both the phone and the noise clip exist. Their indices
    // 0–2 match the sound values above.
    if (sentence.phoneAudio != null && sentence.noiseAudio != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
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
    // Wraps around after the last sentence. With 5 lines, line index 4 goes back to 0.
    Action("الجملة التالية", { audio.stop(); line.value = (line.value + 1) % dialogue.lines.size })
}

/** يفتح تمرين الاختبار المختار. */
private fun openLesson(exercise: (String) -> Unit, selectedTest: Lesson) = exercise(selectedTest.id)

// Builds the due review queue once, presents one exercise at a time, and records each attempt.
@Composable
fun ReviewScreen(pack: Pack, attempts: List<Attempt>, repository: Repository, audio: Audio, back: () -> Unit) {
    // The queue is remembered without keys. It is built once when the screen enters composition,
    // and answers given during the round do not reshape it.
    val queue = remember {
        // Words from the learner's selected tracks come first, then lower stages, then older reviews.
        val tracked = pack.vocabulary.filter { repository.preferences.value.tracks.contains(it.track) }.map { it.id }.toSet()
        // Keeps reviews whose item exists in pack.words, and drops the speaking, pronunciation and
        // context skills.
        reviews(attempts)
            .filter { pack.words.containsKey(it.item) }
            .filter { it.skill !in setOf("speaking", "pronunciation", "context") }
            .let { valid ->
                val due = valid.filter { it.date <= Instant.now() }
                // Reviews dated now or earlier count as due. When none are due, every review not
                // yet mastered is used instead.
                if (due.isNotEmpty()) due else valid.filter { !it.mastered }
            }
            .sortedWith(compareBy<Review> { it.item !in tracked }.thenBy { it.stage }.thenBy { it.date })
            .distinctBy { it.item to it.skill }
            .take((repository.preferences.value.minutes / 5).coerceIn(3, 20))
    }
    var index by rememberSaveable { mutableStateOf(0) }
    var session by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    Heading("المراجعة الذكية", "نقدّم الكلمات التي تحتاج إلى تثبيت.")
    if (index >= queue.size) {
        // An empty queue and a finished round share this branch and differ only in the message.
        CardPanel { Text(if (queue.isEmpty()) "رح تظهر المراجعة بعد ما تحل أول تمرين." else "أنهيت جولة المراجعة.") }
        Action("عودة", back); return
    }
    val review = queue[index]
    // getValue cannot miss here, because the queue kept only items present in pack.words.
    val word = pack.words.getValue(review.item)
    // Recognition asks for the Hebrew form. Listening and every other skill ask for the Arabic
    // meaning.
    val recognise = review.skill == "recognition"; val hear = review.skill == "listening"
    val correct = if (recognise) word.he else word.ar
    // Up to three distractors are drawn from words of the same track and category, deduplicated
    // and different from the correct option. The correct option is then added and the list is
    // sorted, so its position gives nothing away. Other skills get no options and fall back to a
    // typed answer.
    val options = if (recognise || hear) (pack.vocabulary.filter { it.id != word.id && it.track == word.track && it.category == word.category }.map { if (recognise) it.he else it.ar }.distinct().filter { it != correct }.take(3) + correct).sorted() else emptyList()
    val question = Exercise("review-${review.skill}-${word.id}", word.id, review.skill, if (recognise) word.ar else word.he, options, correct, word.audio, word.ar, word.pronunciation)
    Text("${index + 1} من ${queue.size}")
    // This uses the Question variant that takes the assessment flag, passed as false so the hint
    // stays available. Listening reviews are recorded as "listening", all others as "recall".
    key(question.id) { Question(question, audio, false, { result, hint, elapsed ->
        repository.add(attempt(pack, session, question.id, word.id, question.skill, if (hear) "listening" else "recall", result, hint, elapsed))
    }, {
        audio.stop()
        index += 1
    }) }
}

@Composable
fun Progress(pack: Pack, attempts: List<Attempt>, open: (String) -> Unit) {
    // Reviews are recomputed only when the attempt list changes.
    val memory = remember(attempts) { reviews(attempts) }
    // Attempts whose correct is null are left out of every count below.
    val scored = attempts.filter { it.correct != null }
    Heading("التقدّم", "نتائج مبنية على محاولاتك في الدروس والتقييمات.")
    CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
        Text("${memory.count { it.mastered }} مهارة مثبتة", style = MaterialTheme.typography.headlineMedium)
        Text("${scored.size} إجابة مُقيّمة · ${scored.count { it.correct == true && !it.hint }} صحيحة من دون تلميح")
    }
    // One card is shown for each entry in skillLabels. A skill with no scored attempts shows the
    // no-evidence message.
    skillLabels.forEach { (key, label) ->
        val evidence = scored.filter { it.skill == key }
        CardPanel {
            Text(label, style = MaterialTheme.typography.titleMedium)
            if (evidence.isEmpty()) Text("لا توجد أدلة كافية بعد") else {
                val successful = evidence.count { it.correct == true && !it.hint }
                // The bar shows the share of unhinted correct answers. For example, 3 of 4 gives
                // 0.75.
                LinearProgressIndicator(
                    progress = { successful / evidence.size.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("$successful من ${evidence.size} من دون تلميح")
            }
        }
    }
    Section("جاهزية التواصل المهني")
    for (track in pack.tracks) {
        // Each track's readiness is judged by its day-7 assessment; tracks without one are skipped.
        val test = pack.assessments.firstOrNull { it.track == track.id && it.day == 7 } ?: continue
        val score = lessonScore(test, attempts)
        val words = pack.vocabulary.filter { it.track == track.id }.map { it.id }.toSet()
        // Context and speaking successes count only when the attempt's item is one of this track's
        // words and no hint was used.
        val scenarios = scored.count {
            it.itemId in words && it.skill == "context" && it.correct == true && !it.hint
        }
        val speaking = scored.count {
            it.itemId in words && it.skill == "speaking" && it.correct == true && !it.hint
        }
        // The reading and listening percentage is prefixed only once the assessment has a score.
        val summary = (score?.let { "القراءة والاستماع: $it٪ · " } ?: "") +
            "مواقف محقّقة: $scenarios · ردود منطوقة: $speaking"
        Item(track.name, summary) { open("assessment:${test.id}") }
    }
    // The latest attempt is chosen by comparing occurredAt strings.
    val recent = scored.maxByOrNull { it.occurredAt }
    if (recent != null) {
        Section("آخر تمرين")
        // take(10) keeps the date part of the ISO timestamp, for example "2024-05-01".
        Text("${skillLabels[recent.skill]} · ${recent.occurredAt.take(10)}")
    }
}
