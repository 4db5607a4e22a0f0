/*
 * Pure checks of review scheduling, lesson scoring, day availability, answer normalization and
 * resuming, run without the harness or a screen. Attempts are built at whole hours after the
 * epoch. By default each sits in its own session "s<hours>" with exercise "e<hours>", on item w
 * and skill meaning, so a test only names what it varies.
 */
package net.peldavio.ivrit

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The rules the study jobs rest on.
@RunWith(AndroidJUnit4::class)
class StudyRulesTest {
    /**
     * time(24) is one day after the epoch.
     */
    private fun time(hours: Long) = Instant.EPOCH.plusSeconds(hours * 3600)

    private fun at(
        hours: Long, correct: Boolean? = true, hint: Boolean = false, session: String = "s$hours",
        exercise: String? = "e$hours", item: String = "w", skill: String = "meaning",
    ) = Attempt("a$hours$session", session, item, exercise, 1, time(hours).toString(), skill, "choice", correct, hint)

    private fun exercise(id: String, answer: String = "a", choices: List<String> = emptyList()) =
        Exercise(id, "w", "meaning", "p", choices, answer, "c", "", "")

    private fun lesson(id: String, day: Int, vararg exercises: String) = Lesson(id, day, "general", id, "", emptyList(), exercises.map { exercise(it) })

    @Test
    fun reviewsAdvanceStagesWhenDueResetOnAMissOrHintAndMasterAcrossSessions() {
        // single throws unless the attempts yield exactly one review.
        fun one(vararg attempts: Attempt) = reviews(attempts.toList()).single()
        // One clean answer at hour 0 gives stage 0, due 24 hours later.
        assertEquals(0 to time(24), one(at(0)).let { it.stage to it.date })
        // Early clean answers keep the stage; a due one advances it.
        assertEquals(1 to time(96), one(at(0), at(12), at(24)).let { it.stage to it.date })
        // The stage stops at the 30-day delay.
        val days = listOf(0L, 1, 4, 11, 25, 55, 85).map { at(it * 24) }
        // Worked through: answers on days 0, 1, 4, 11 and 25 bring stages 0 to 4 with delays of 1,
        // 3, 7, 14 and 30 days. Days 55 and 85 keep stage 4, so the review is due on day 115.
        assertEquals(4 to time(115 * 24), one(*days.toTypedArray()).let { it.stage to it.date })
        for (reset in listOf(at(30, correct = false), at(30, hint = true))) {
            // A miss or a hinted answer gives stage -1, due at once at that answer's hour.
            assertEquals(-1 to time(30), one(at(0), at(24), reset).let { it.stage to it.date })
            // A clean answer after the reset gives stage 0 again, due 24 hours later at hour 55.
            assertEquals(0 to time(55), one(at(0), at(24), reset, at(31)).let { it.stage to it.date })
        }
        // Mastery needs clean answers from more than one session: x, x, y is mastered while x, x,
        // x is not.
        assertTrue(one(at(0, session = "x"), at(1, session = "x"), at(2, session = "y")).mastered)
        assertFalse(one(at(0, session = "x"), at(1, session = "x"), at(2, session = "x")).mastered)
        // A miss in between leaves the item unmastered even though a third session follows.
        assertFalse(one(at(0, session = "x"), at(1, session = "y"), at(2, correct = false), at(3, session = "z")).mastered)
        // The second y answer has no exercise, and the item stays unmastered.
        assertFalse(one(at(0, session = "x"), at(1, session = "y"), at(2, session = "y", exercise = null)).mastered)
        // Unscored attempts are left out; items and skills are reviewed apart.
        assertEquals(0, one(at(0), at(1, correct = null, session = "z")).stage)
        // Item w with skill meaning, item v with meaning, and item w with listening make three
        // separate reviews.
        assertEquals(3, reviews(listOf(at(0), at(1, item = "v"), at(2, skill = "listening"))).size)
    }

    @Test
    fun lessonScoreTakesTheFirstCleanAttemptsOfCompleteSessionsTruncated() {
        val lesson = lesson("l", 1, "e1", "e2", "e3")
        // s builds one session's answers, all at hour 0, one per exercise and result.
        fun s(session: String, vararg results: Pair<String, Boolean>) = results.map { (id, ok) -> at(0, correct = ok, session = session, exercise = id) }
        assertNull(lessonScore(lesson, emptyList()))
        // Session a never answers e3, so it is incomplete and gives no score.
        assertNull(lessonScore(lesson, s("a", "e1" to true, "e2" to true)))
        assertNull(lessonScore(lesson("empty", 1), s("a", "e1" to true)))
        // Only the first answer per exercise counts: e1 and e2 clean, e3 missed, gives 2 of 3,
        // truncated to 66.
        assertEquals(66, lessonScore(lesson, s("a", "e1" to true, "e2" to true, "e3" to false, "e3" to true)))
        // The hint on e1 and the miss on e2 leave only e3 clean, so 1 of 3 gives 33.
        assertEquals(33, lessonScore(lesson, s("a", "e1" to true, "e2" to false, "e3" to true).mapIndexed { i, a -> a.copy(hint = i == 0) }))
        // Session b's three clean answers give 100, although session a alone would give 66.
        assertEquals(100, lessonScore(lesson, s("a", "e1" to false, "e2" to true, "e3" to true) + s("b", "e1" to true, "e2" to true, "e3" to true)))
    }

    @Test
    fun availableDayFollowsPlacementPassedDaysTheDayFiveRuleAndSkipsEmptyDays() {
        val lessons = listOf(lesson("1a", 1, "1a"), lesson("1b", 1, "1b"), lesson("2", 2, "2"), lesson("5a", 5, "5a"), lesson("5b", 5, "5b"), lesson("5c", 5, "5c"), lesson("6", 6, "6"))
        val placement = lesson("placement", 0, "p1", "p2", "p3", "p4")
        val pack = Pack(1, emptyList(), lessons, emptyList(), emptyList(), emptyList(), emptyList(), listOf(placement), emptyMap())
        // Each passed lesson gets its own session. The four placement answers share one session,
        // and the first `placed` of them are correct.
        fun day(vararg passed: String, placed: Int = 0) = availableDay(pack, passed.map { at(0, exercise = it, session = it) } +
            (1..4).map { at(0, correct = it <= placed, exercise = "p$it", session = "placement") })
        assertEquals(1, day())
        assertEquals(1, day("1a"))
        assertEquals(2, day("1a", "1b"))
        // Days 3 and 4 have no lessons, so passing day 2 moves on to day 5.
        assertEquals(5, day("1a", "1b", "2"))
        assertEquals(5, day("1a", "1b", "2", "5a"))
        // One of day five's three lessons keeps the learner on day 5, while two of them, here 5a
        // and 5c, open day 6.
        assertEquals(6, day("1a", "1b", "2", "5a", "5c"))
        assertEquals(7, day("1a", "1b", "2", "5a", "5b", "6"))
        // Two, three and four correct placement answers give days 1, 2 and 5.
        assertEquals(1, day(placed = 2))
        assertEquals(2, day(placed = 3))
        assertEquals(5, day(placed = 4))
        // A full placement plus two day-five lessons reaches day 6.
        assertEquals(6, day("5a", "5b", placed = 4))
    }

    @Test
    fun answersAreNormalizedAndBlankOnesNeverPass() {
        // Surrounding spaces, case and punctuation are removed.
        assertEquals("shalom", normalizeAnswer("  Shalom!! "))
        assertEquals("שלום", normalizeAnswer("שָׁלוֹם"))
        // The Arabic comma becomes a space and أ becomes ا.
        assertEquals("مرحبا اهلا", normalizeAnswer("مرحبا،أهلا"))
        assertTrue(acceptedResponse("SHALOM.", listOf("", "shalom")))
        assertFalse(acceptedResponse("shal", listOf("shalom")))
        // A response that normalizes to nothing fails even against accepted values that also
        // normalize to nothing.
        assertFalse(acceptedResponse("?!", listOf("", "!")))
        assertFalse(acceptedResponse("", listOf("")))
    }

    @Test
    fun typedAnswersAcceptEachAlternativeAndItsPartBeforeTheArabicCommaWhileChoicesMatchExactly() {
        // Alternatives are split on " / ", and for each one the part before the Arabic comma is
        // accepted on its own.
        val typed = exercise("t", "مرحبا، أهلا / سلام")
        listOf("مرحبا، أهلا", "مرحبا أهلا", "مرحبا", "سلام").forEach { assertTrue(it, typed.accepts(it)) }
        listOf("أهلا", "مرحبا سلام", "").forEach { assertFalse(it, typed.accepts(it)) }
        // With choices present, only the exact choice text passes.
        val chosen = exercise("c", "مرحبا، سلام", listOf("مرحبا، سلام", "شكرًا"))
        assertTrue(chosen.accepts("مرحبا، سلام"))
        assertFalse(chosen.accepts("مرحبا"))
    }

    @Test
    fun resumeLessonContinuesTheLatestUnfinishedSessionAtItsFirstOpenExercise() {
        val lesson = lesson("l", 1, "e1", "e2", "e3")
        assertEquals(0, resumeLesson(lesson, emptyList()).count)
        val older = at(0, session = "a", exercise = "e1")
        val latest = listOf(at(1, session = "b", exercise = "e1"), at(2, session = "b", exercise = "e2"))
        val elsewhere = at(9, session = "c", exercise = "other")
        // Session b is the latest on this lesson and has answered e1 and e2, so it resumes with
        // count 2. Session a and session c's other exercise are ignored.
        assertEquals(Resume("b", 2), resumeLesson(lesson, listOf(older, elsewhere) + latest))
        // A finished session or one whose first exercise is open starts afresh.
        val done = resumeLesson(lesson, latest + at(3, session = "b", exercise = "e3"))
        assertEquals(0, done.count); assertNotEquals("b", done.id)
        // Session d answered e2 but not e1, so the lesson starts afresh with a new session.
        assertEquals(0 to false, resumeLesson(lesson, listOf(older, at(5, session = "d", exercise = "e2"))).let { it.count to (it.id == "d") })
    }
}
