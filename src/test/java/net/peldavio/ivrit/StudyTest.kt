/*
 * These tests drive the running app across home, tracks, lessons, placement, review, the listening
 * lab, the dictionary, progress, hubs, clip playback and settings. State is usually set first by
 * adding attempts or replacing repository.pack.value. The tests then tap visible labels and check
 * the attempts and preferences the repository stored. answer, seed and the counting helpers are
 * the steps most tests share.
 */
package net.peldavio.ivrit

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaPlayer

// The local study jobs through the screens as MainActivity joins them.
@RunWith(AndroidJUnit4::class)
class StudyTest : Harness() {
    // Picks the choice by its exact text, so a title holding the same word is not pressed.
    private fun answer(choice: String) {
        // After the exact choice is pressed, the check and next buttons are tapped by their
        // substring labels.
        exact(choice); press(choice, 0); tap("تحقّق"); tap("التالي")
    }

    /**
     * This waits 5 seconds, shorter than the 15 seconds see allows.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    private fun exact(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This counts every node that carries text in the unmerged tree; tests compare it before and
     * after playing a clip to detect the error line.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes().size

    /**
     * Unlike absent, this matches the whole text, not a substring.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun press(text: String, index: Int) {
        // index picks among nodes with the same exact text, such as the play button of the second
        // dictionary entry.
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Waits until exactly n attempts are stored.
     */
    private fun stored(n: Int) = until { attempts().size == n }

    // Adds attempts on each named lesson's exercises, one session per lesson.
    private fun seed(vararg lessons: String) = runBlocking {
        val p = pack()
        (p.lessons + p.assessments).filter { it.id in lessons }.forEach { lesson ->
            lesson.exercises.forEach { repository.add(attempt(p, "seed-${lesson.id}", it.id, it.item, it.skill, "choice", true)) }
        }
    }

    @Test
    fun homeShowsTheDayAndTracksOpenTheirPagesAndPassedDaysMoveOn() {
        launch()
        see("اليوم 1"); see("أول حروف وأول كلمات"); see("الوردية والمدير")
        tap("العبرية بالشغل")
        see("السلامة بالشغل"); see("أول يوم بالوردية"); see("تقييم اليوم السابع: الشغل")
        assertTrue(absent("أول حروف وأول كلمات"))
        tap("الرئيسية")
        // Seeding after launch still moves home to day 2 without a restart.
        seed("general-letters", "work-shift")
        see("اليوم 2"); see("تحيات وناس")
        tap("عام"); see("أفضل نتيجة: 100٪")
    }

    @Test
    fun aOneTrackLearnerPassesDayOneFromHome() {
        // Preferences are saved before a launch that writes nothing, so the learner keeps only the
        // general track.
        repository.save(Preferences(tracks = listOf("general")))
        launch(onboarded = false)
        mapOf("أول حروف وأول كلمات" to listOf("ב", "مرحبا، سلام", "شكرًا"), "الوردية والمدير" to listOf("وردية", "مدير")).forEach { (lesson, choices) ->
            tap(lesson); tap("ابدأ التمارين")
            // Each lesson is opened, started, answered choice by choice in order, then finished.
            choices.forEach(::answer)
            tap("إنهاء")
        }
        see("اليوم 2")
    }

    @Test
    fun lessonTeachesAsksStoresEachAnswerResumesAndScores() {
        launch()
        tap("عام"); tap("تحيات وناس")
        see("بنكمّل مع التحيات")
        tap("تصفّح مفردات الدرس"); see("חָבֵר")
        tap("ابدأ التمارين"); see("تمرين 1 من 3")
        compose.onNode(hasSetTextAction()).performTextInput("مرحبا")
        tap("تحقّق"); see("إجابة صحيحة"); tap("التالي")
        // The answer is stored once it is checked and the next exercise is shown.
        stored(1)
        tap("الرئيسية"); tap("عام"); tap("تحيات وناس")
        // Reopening the lesson resumes at the second exercise instead of restarting.
        see("تمرين 2 من 3")
        // Assisted reading at level 1 shows the vocalized word in place of the prompt.
        see("לְהִתְרָאוֹת"); assertTrue(absent("להתראות"))
        answer("مع السلامة")
        tap("تلميح"); see("حا-فير"); answer("صاحب")
        // The hint on the third exercise leaves 2 clean answers of 3, truncated to 66%.
        see("66٪ إجابات صحيحة من دون تلميح")
        stored(3)
        assertEquals(listOf(false, false, true), attempts().sortedBy { it.exerciseId }.map { it.hint })
        // The resumed run kept the session id of the first answer.
        assertEquals(1, attempts().map { it.sessionId }.distinct().size)
        tap("إنهاء"); see("أفضل نتيجة: 66٪")
    }

    @Test
    fun placementAssessmentHasNoHintAndSetsTheLevel() {
        launch()
        tap("التدريب"); tap("اختبار تحديد المستوى")
        see("تمرين 1 من 4")
        assertTrue(absent("تلميح"))
        listOf("ג", "شكرًا", "صباح الخير", "مع السلامة").forEach(::answer)
        see("100٪"); tap("إنهاء")
        // Four correct placement answers set the level to 3.
        assertEquals(3, repository.preferences.value.level)
        assertTrue(attempts().all { it.exerciseType == "assessment" && it.correct == true })
        tap("الرئيسية"); see("اليوم 7")
    }

    @Test
    fun reviewAsksAMissedItemWithChoicesOfItsCategoryAndStoresTheAnswer() {
        val p = pack()
        // A missed listening answer on item toda makes that item due for review.
        runBlocking { repository.add(attempt(p, "missed", "gl-3", "toda", "listening", "listening", false)) }
        launch()
        tap("التدريب"); tap("مراجعة ذكية")
        see("1 من 1"); see("مع السلامة")
        // The offered choices come from the item's category, so the letter name is absent.
        assertTrue(absent("ألف"))
        answer("شكرًا"); see("أنهيت جولة المراجعة.")
        stored(2)
        // The review's answer is the attempt outside the seeded session "missed".
        val review = attempts().single { it.sessionId != "missed" }
        assertEquals(listOf("toda", "listening", "listening", true), listOf(review.itemId, review.skill, review.exerciseType, review.correct))
    }

    @Test
    fun listeningLabWalksLinesVariantsAndDialoguesAndOpensItsLesson() {
        val p = pack()
        // The phone variant has no clip, so playing it shows the error line.
        repository.pack.value = p.copy(sentences = p.sentences.map { it.copy(phoneAudio = it.phoneAudio?.let { "missing" }) })
        launch()
        tap("التدريب"); tap("مختبر الاستماع")
        see("جملة 1 من 2")
        val quiet = texts()
        // The line's default clip plays without adding any text.
        tap("🔊 קטע"); assertEquals(quiet, texts())
        tap("هاتف"); tap("🔊 קטע"); until { texts() == quiet + 1 }
        tap("العبري"); see("שלום, מה שלומך?")
        tap("العربي"); see("مرحبا، كيف حالك؟")
        tap("الجملة التالية"); see("جملة 2 من 2")
        // The second line has no phone variant, and its Hebrew stays hidden until revealed.
        assertTrue(absent("תודה, אני בסדר.") && absent("هاتف"))
        tap("سؤال عن وردية بكرة"); see("جملة 1 من 2"); see("سلام وسؤال عن الحال")
        tap("اختبر الفهم"); see("الوردية والمدير"); see("كلمات لتسأل عن ورديتك")
    }

    @Test
    fun dictionarySearchesEveryFieldAndPagesByTwenty() {
        val p = pack()
        // Five copies of the first word bring the dictionary to 23 entries.
        repository.pack.value = p.copy(vocabulary = p.vocabulary + (1..5).map { p.vocabulary[0].copy(id = "extra-$it") })
        launch()
        tap("القاموس"); exact("23 نتيجة")
        // Each shown entry has one help toggle, so the first page holds 20.
        assertEquals(20, count("أخفِ المساعدة"))
        tap("المزيد")
        until { count("أخفِ المساعدة") == 23 }
        assertTrue(absent("المزيد"))
        // Queries hit the Hebrew, Arabic, English (case aside) and transliteration fields, each
        // with one result.
        mapOf("קסדה" to "خوذة", "مدير" to "מְנַהֵל", "HELMET" to "خوذة", "شالوم" to "שָׁלוֹם").forEach { (query, shown) ->
            compose.onNode(hasSetTextAction()).performTextReplacement(query)
            exact("1 نتيجة"); see(shown)
        }
    }

    @Test
    fun progressCountsScoredAnswersMasteryAndTheLastExercise() {
        launch()
        val p = pack()
        runBlocking {
            // Three clean answers in sessions a, b and c master letter-bet for recognition.
            // Session d adds a hinted answer and an unscored one.
            listOf("a", "b", "c").forEach { repository.add(attempt(p, it, "gl-1", "letter-bet", "recognition", "choice", true)) }
            repository.add(attempt(p, "d", "gl-2", "shalom", "meaning", "choice", true, hint = true))
            repository.add(attempt(p, "d", "gl-3", "toda", "listening", "choice", null))
        }
        tap("التقدّم")
        // Of five attempts, the unscored one is left out, which leaves 4 scored, and the hinted
        // one is not clean, which leaves 3.
        see("1 مهارة مثبتة"); see("4 إجابة مُقيّمة · 3 صحيحة من دون تلميح")
        see("3 من 3 من دون تلميح"); see("0 من 1 من دون تلميح")
        see("مواقف محقّقة: 0 · ردود منطوقة: 0"); see("آخر تمرين")
    }

    @Test
    fun practiceAndSpeakHubsOpenTheirScreens() {
        launch()
        tap("التدريب"); tap("مراجعة ذكية"); see("رح تظهر المراجعة")
        tap("التدريب"); tap("لقاء الجار الصبح"); see("بتطلع من البيت")
        tap("التدريب"); tap("تقييم اليوم السابع: عام"); see("تمرين 1 من 3")
        tap("التحدّث"); tap("أول يوم بالوردية"); see("المدير بيستقبلك")
        tap("التحدّث"); tap("ربط الجهاز"); see("عنوان الخادم")
        tap("التحدّث"); tap("مختبر التحدّث"); see("استمع ثم كرّر بصوتك.")
    }

    @Test
    fun clipsPlayStopAndAMissingClipShowsTheErrorLine() {
        val p = pack()
        // Only the first word's clip is missing.
        repository.pack.value = p.copy(vocabulary = p.vocabulary.mapIndexed { i, w -> if (i == 0) w.copy(audio = "missing") else w })
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Every MediaPlayer created is recorded with its shadow so the last one can be inspected.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        launch()
        tap("القاموس"); see("🔊 קטע")
        val quiet = texts()
        // The first entry's clip is missing, so pressing play adds one text node, the error line.
        press("🔊 קטע", 0)
        until { texts() == quiet + 1 }
        // The second entry's speed button turns 1.0× into the 1.25× checked below.
        press("1.0×", 1)
        press("🔊 קטע", 1)
        val (player, shadow) = players.last()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        assertEquals(1.25f, player.playbackParams.speed)
        press("עצירה", 1)
        // Stop leaves the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }

    @Test
    fun settingsSaveTheProfileAndDeletingLocalDataReturnsToSetup() {
        // Seeded before launch so the learner has data for the deletion to clear.
        seed("general-letters")
        launch()
        tap("الإعدادات"); tap("قراءة مستقلة"); tap("إظهار الترجمة الإنجليزية"); tap("احفظ تفضيلاتي")
        // The independent-reading choice saves level 4, and English help is on.
        assertEquals(4 to true, repository.preferences.value.let { it.level to it.englishHelp })
        // With English help on, the dictionary shows the English gloss and the help toggle reads
        // "show".
        tap("القاموس"); see("hello"); see("أظهر المساعدة")
        tap("الإعدادات"); tap("حذف بيانات التعلّم على هذا الجهاز")
        // The confirming button is matched by its exact text and clicked without scrolling.
        compose.onNodeWithText("حذف").performClick()
        // Deleting returns to setup and leaves no stored attempts.
        see("أهلًا بك"); stored(0)
    }
}
