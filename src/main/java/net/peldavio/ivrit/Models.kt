/*
 * Scores a learner's attempts: answers match after normalization, attempts fold into spaced-review
 * stages per item and skill, and lessons get a best-session percentage that decides which pack day
 * is open.
 */
package net.peldavio.ivrit

import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json

/**
 * Decoding skips unknown keys; encoding also writes default-valued properties.
 */
val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
// Days until the next review, indexed by review stage
private val reviewDelays = listOf(1L, 3L, 7L, 14L, 30L)
private val marks = Regex("\\p{M}")
private val wordGaps = Regex("[^\\p{L}\\p{N}]+")

/**
 * NFD splits off combining marks, which are dropped, and each run of non-letter, non-digit
 * characters becomes one space, so "Shalom,  Olam!" becomes "shalom olam".
 */
fun normalizeAnswer(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(marks, "").lowercase().replace(wordGaps, " ").trim()

fun acceptedResponse(response: String, alternatives: List<String>): Boolean { val actual = normalizeAnswer(response); return actual.isNotEmpty() && alternatives.any { it.isNotBlank() && actual == normalizeAnswer(it) } }

// A failed or hinted attempt resets the stage; a clean attempt advances it only once the current review is due
fun reviews(attempts: List<Attempt>): List<Review> = attempts.filter { it.correct != null }.groupBy { it.itemId to it.skill }.map { (key, values) ->
  var stage = -1; var due = Instant.EPOCH; var selected = mutableListOf<Attempt>()
  // Clean answers before the due time join the streak but keep the stage: at stage 0, due in one
  // day, another clean answer an hour later changes nothing, and the stage stops at 4.
  for (attempt in values.sortedBy { Instant.parse(it.occurredAt) }) { val occurred = Instant.parse(attempt.occurredAt); if (attempt.correct == true && !attempt.hint) { selected += attempt; if (!occurred.isBefore(due)) { stage = minOf(stage + 1, reviewDelays.lastIndex); due = occurred.plus(reviewDelays[stage], ChronoUnit.DAYS) } } else { stage = -1; due = occurred; selected = mutableListOf() } }
  // The flag needs three distinct exercise-and-session pairs in the current clean streak, over at
  // least two sessions.
  Review(key.first, key.second, stage, due, selected.filter { it.exerciseId != null }.map { it.exerciseId to it.sessionId }.distinct().size >= 3 && selected.map { it.sessionId }.distinct().size >= 2)
}

// Best percentage over sessions that answered every exercise of the lesson
fun lessonScore(lesson: Lesson, attempts: List<Attempt>): Int? {
  if (lesson.exercises.isEmpty()) return null
  val ids = lesson.exercises.map { it.id }.toSet()
  // Each session keeps its first attempt per exercise; integer division truncates, so 7 of 8 gives
  // 87.
  return attempts.filter { it.exerciseId in ids && it.correct != null }.groupBy { it.sessionId }.values.map { items -> items.distinctBy { it.exerciseId } }.filter { it.size == ids.size }.maxOfOrNull { session -> session.count { it.correct == true && !it.hint } }?.times(100)?.div(ids.size)
}

// First day whose lessons are not yet passed; a strong placement score skips the early days
fun availableDay(pack: Pack, attempts: List<Attempt>): Int {
  val placement = pack.assessments.firstOrNull { it.id == "placement" }?.let { lessonScore(it, attempts) } ?: 0
  var day = when { placement >= 87 -> 4; placement >= 75 -> 2; else -> 1 }
  // A day without lessons requires nothing and passes.
  while (day < 7) { val lessons = pack.lessons.filter { it.day == day }; val complete = lessons.count { (lessonScore(it, attempts) ?: -1) >= 80 }; val required = if (day >= 5) minOf(2, lessons.size) else lessons.size; if (complete < required) return day; day += 1 }
  return 7
}

/**
 * Insertion order is kept when iterating.
 */
val skillLabels = linkedMapOf("recognition" to "تمييز الحروف", "meaning" to "فهم المعنى", "assisted-reading" to "قراءة بمساعدة", "reading" to "قراءة مستقلة", "listening" to "الاستماع", "speaking" to "التحدّث", "pronunciation" to "النطق", "context" to "الاستخدام في السياق", "retention" to "الاستبقاء")
