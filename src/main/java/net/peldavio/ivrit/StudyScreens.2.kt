package net.peldavio.ivrit

import androidx.compose.runtime.Composable
import java.time.Instant
import java.util.UUID

@Composable
fun TrackPage(pack: Pack, trackId: String, attempts: List<Attempt>, open: (String) -> Unit) {
    // An unknown trackId renders nothing.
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
    // Only day-7 assessments are listed.
    pack.assessments.filter { it.track == trackId && it.day == 7 }.forEach { assessment ->
        Item(assessment.title) { open("assessment:${assessment.id}") }
    }
}

// Continues the session with the most recent attempt on this lesson at its first
// unanswered exercise; otherwise starts a fresh session from the beginning.
private fun resumeLesson(lesson: Lesson, all: List<Attempt>): Resume {
    val ids = lesson.exercises.map { exercise -> exercise.id }.toSet()
    // Attempts are grouped by session, and the group holding the newest occurredAt wins. Attempts
    // on other lessons are dropped first.
    val latest = all.filter { item -> item.exerciseId in ids }.groupBy { it.sessionId }.values.maxByOrNull { group -> group.maxOf { it.occurredAt } }
    val done = latest.orEmpty().map { it.exerciseId }.toSet()
    val next = lesson.exercises.indexOfFirst { it.id !in done }
    // next is -1 when the latest session answered every exercise, and 0 when its first exercise is
    // still open. Both cases start a new session at index 0.
    return if (latest != null && next > 0) Resume(latest.first().sessionId, next) else Resume(UUID.randomUUID().toString(), 0)
}

fun attempt(pack: Pack, session: String, exercise: String, item: String, skill: String, type: String, correct: Boolean?, hint: Boolean = false, elapsed: Long = 0, confidence: Double? = null) = Attempt(
    id = UUID.randomUUID().toString(),
    sessionId = session,
    itemId = item,
    exerciseId = exercise,
    packVersion = pack.version,
    occurredAt = Instant.now().toString(),
    skillSlug = skill,
    taskType = type,
    isCorrect = correct,
    usedHint = hint,
    elapsedMillis = elapsed.coerceIn(0, 86_400_000L),
    confidence = confidence,
)
