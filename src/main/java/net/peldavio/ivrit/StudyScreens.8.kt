package net.peldavio.ivrit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID

// Builds the due review queue once, presents one exercise at a time, and records each attempt.
@Composable
fun ReviewScreen(pack: Pack, attempts: List<Attempt>, repository: Repository, audio: Audio, back: () -> Unit) {
    // Computed once for this screen, so attempts added during the session don't reorder the queue
    // under index. Size is minutes / 5 clamped to 3..20, so 30 minutes gives 6 and 10 gives 3.
    val queue = remember {
        // Words from the learner's selected tracks come first, then lower stages, then older reviews.
        val tracked = pack.vocabulary.filter { repository.preferences.value.tracks.contains(it.track) }.map { it.id }.toSet()
        reviews(attempts)
            .filter { pack.words.containsKey(it.item) }
            .filter { it.skill !in setOf("speaking", "pronunciation", "context") }
            .let { valid ->
                val due = valid.filter { it.date <= Instant.now() }
                // With nothing due yet, unmastered reviews fill the session instead.
                if (due.isNotEmpty()) due else valid.filter { !it.mastered }
            }
            .sortedWith(compareBy<Review> { it.item !in tracked }.thenBy { it.stage }.thenBy { it.date })
            .distinctBy { it.item to it.skill }
            .take((repository.preferences.value.minutes / 5).coerceIn(3, 20))
    }
    var index by rememberSaveable { mutableStateOf(0) }
    // Every attempt in this round shares one session id.
    var session by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    Heading("المراجعة الذكية", "نقدّم الكلمات التي تحتاج إلى تثبيت.")
    if (index >= queue.size) {
        CardPanel { Text(if (queue.isEmpty()) "رح تظهر المراجعة بعد ما تحل أول تمرين." else "أنهيت جولة المراجعة.") }
        Action("عودة", back); return
    }
    val review = queue[index]
    val word = pack.words.getValue(review.item)
    val recognise = review.skill == "recognition"; val hear = review.skill == "listening"
    val correct = if (recognise) word.he else word.ar
    // Up to three distractors come from the same track and category. Sorting hides the correct
    // answer's position. Other skills get no options.
    val options = if (recognise || hear) (pack.vocabulary.filter { it.id != word.id && it.track == word.track && it.category == word.category }.map { if (recognise) it.he else it.ar }.distinct().filter { it != correct }.take(3) + correct).sorted() else emptyList()
    val question = Exercise("review-${review.skill}-${word.id}", word.id, review.skill, if (recognise) word.ar else word.he, options, correct, word.audio, word.ar, word.pronunciation)
    Text("${index + 1} من ${queue.size}")
    // Keying by id resets the question's state for each new exercise.
    key(question.id) { Question(question, audio, false, { result, hint, elapsed ->
        repository.add(attempt(pack, session, question.id, word.id, question.skill, if (hear) "listening" else "recall", result, hint, elapsed))
    }, {
        // Playback stops before advancing so the last clip doesn't run into the next question.
        audio.stop()
        index += 1
    }) }
}
