package net.peldavio.ivrit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun Practice(pack: Pack, attempts: List<Attempt>, open: (String) -> Unit) {
    Heading("التدريب", "طبّق ما تعلّمته في مواقف قريبة من العمل.")
    Item("مراجعة ذكية", "تمارين على الكلمات والمهارات التي تحتاج إلى استرجاع", action = { open("review") })
    Item("مختبر الاستماع", "حوارات قصيرة · تكرار وتحكّم في السرعة", action = { open("listening") })
    Section("المحاكاة المهنية")
    pack.scenarios.forEach { Item(it.title, it.environment, action = { open("scenario:" + it.id) }) }
    Section("التقييم")
    pack.assessments.forEach {
        // With no score from lessonScore, the subtitle is left empty.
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
    // Elapsed time runs from this question's first composition, not from when the answer was
    // picked.
    val start = remember { System.currentTimeMillis() }
    var answer by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<Boolean?>(null) }
    var hinted by remember { mutableStateOf(false) }
    var showHint by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val listening = exercise.skill == "listening"
    CardPanel {
        Text(
            when (exercise.skill) {
                "listening" -> "استمع واختر المعنى"
                "recognition" -> "اختر الحرف الصحيح"
                else -> if (exercise.choices.isEmpty()) "اكتب المعنى" else "اختر المعنى"
            },
            style = MaterialTheme.typography.titleLarge
        )
        if (!listening) Hebrew(exercise.prompt, true)
        // The clip is offered up front for listening and assisted reading, otherwise only after answering.
        if (listening || exercise.skill == "assisted-reading" || result != null) ClipControls(audio, exercise.audio)
        // Listening exercises hide the prompt, so their hint reveals the prompt text instead of
        // the hint.
        if (showHint) Hebrew(if (listening) exercise.prompt else exercise.hint)
    }
    if (result == null) {
        if (exercise.choices.isEmpty()) {
            OutlinedTextField(answer, { answer = it }, label = { Text("الإجابة") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        } else {
            exercise.choices.forEach { choice -> OutlinedButton(onClick = { answer = choice }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, if (choice == answer) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)) { Hebrew(if (choice == answer) "✓  $choice" else choice, false) } }
        }
        if (failed) Text("تعذّر تسجيل النتيجة. حاول مرة أخرى.", color = MaterialTheme.colorScheme.error)
        // The button is disabled while a report is pending or the answer is blank, so one answer
        // cannot be sent twice.
        Button(
            onClick = {
                busy = true
                failed = false
                // Typed answers accept every " / " alternative, and each one also without its part after the Arabic comma.
                val correct = if (exercise.choices.isEmpty()) {
                    // For example, the answer "a، b / c" accepts "a، b", "a" and "c". A part with
                    // no Arabic comma is kept whole.
                    acceptedResponse(answer, exercise.answer.split(" / ").flatMap { listOf(it, it.substringBefore('،')) })
                } else {
                    // Chosen answers must match exactly. Only typed answers get the looser
                    // matching.
                    answer == exercise.answer
                }
                scope.launch {
                    try {
                        onAnswer(correct, System.currentTimeMillis() - start, hinted)
                        result = correct
                    } catch (e: Exception) {
                        failed = true
                    }
                    // This runs on success and on failure, so the button becomes usable again
                    // either way.
                    busy = false
                }
            },
            enabled = !busy && answer.isNotBlank(),
            shape = MaterialTheme.shapes.large,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy) "جارٍ التسجيل..." else "تحقق") }
    } else {
        Card(colors = CardDefaults.cardColors(if (result == true) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.errorContainer), shape = MaterialTheme.shapes.large, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (result == true) "إجابة صحيحة" else "تحتاج إلى مراجعة", fontWeight = FontWeight.SemiBold)
                // The correct answer is shown only for a missed multiple-choice question.
                if (result != true && exercise.choices.isNotEmpty()) Hebrew(exercise.answer, false)
            }
        }
    }
    // Once the hint has been opened, the answer is reported as hinted, even if the hint is closed
    // again.
    TextButton(onClick = {
        hinted = true
        showHint = !showHint
    }) {
        Text(if (showHint) "إخفاء التلميح" else "مساعدة")
    }
}
