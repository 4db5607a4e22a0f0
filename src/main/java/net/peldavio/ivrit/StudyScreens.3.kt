package net.peldavio.ivrit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

@Composable fun LessonScreen(lesson: Lesson, pack: Pack, profile: Preferences, attempts: List<Attempt>, repository: Repository, audio: Audio, assessment: Boolean, back: () -> Unit) {
    val resume = remember(lesson.id) { resumeLesson(lesson, attempts) }
    // These states are keyed on the lesson id, so they reset when the lesson changes.
    var sessionId by rememberSaveable(lesson.id) { mutableStateOf(resume.id) }
    var index by rememberSaveable(lesson.id) { mutableStateOf(resume.count) }
    // A resumed lesson or an assessment skips the introduction.
    var started by rememberSaveable(lesson.id) { mutableStateOf(resume.count > 0 || assessment) }
    var reviewWords by rememberSaveable(lesson.id) { mutableStateOf(false) }
    Heading(lesson.title, if (assessment) "التقييم" else "وحدة ${lesson.day}")
    if (!started) {
        CardPanel { Text(lesson.introduction, style = MaterialTheme.typography.bodyLarge) }
        Action("ابدأ التمارين") { started = true }
        OutlinedButton(onClick = { reviewWords = !reviewWords }) { Text(if (reviewWords) "إخفاء المفردات" else "تصفّح مفردات الدرس") }
        if (reviewWords) {
            val wordsById = remember(pack) { pack.words }
            lesson.items.forEach { id -> wordsById[id]?.let { WordPanel(it, profile, audio) } }
        }
        return
    }
    if (index >= lesson.exercises.size) {
        val ids = lesson.exercises.map { it.id }.toSet()
        // Only this session's attempts on this lesson's exercises count, so earlier runs do not
        // inflate the score.
        val answered = attempts.filter { it.sessionId == sessionId && it.exerciseId in ids }
        // Integer division floors the percentage: 7 clean answers out of 9 exercises gives 700 / 9
        // = 77, which is below the 80 retry prompt.
        val score = answered.count { it.correct == true && !it.hint } * 100 / lesson.exercises.size
        CardPanel(containerColor = MaterialTheme.colorScheme.secondaryContainer) {
            Text("أكملت ${lesson.exercises.size} تمرينًا", style = MaterialTheme.typography.titleLarge)
            Text("${score}٪ إجابات صحيحة من دون تلميح")
            if (score < 80) Text("راجع التمارين اللي احتجت فيها مساعدة، ثم جرّب مرة ثانية.")
        }
        Action("إنهاء") {
            // Only the placement lesson sets the level: 87 or more gives 3, 75 to 86 gives 2, and
            // anything lower gives 1.
            if (lesson.id == "placement") repository.save(profile.copy(level = if (score >= 87) 3 else if (score >= 75) 2 else 1))
            back()
        }
        return
    }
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
            onNext = { audio.stop(); index++ },
        )
    }
}
