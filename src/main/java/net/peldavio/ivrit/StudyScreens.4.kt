package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
private fun Question(
    exercise: Exercise,
    audio: Audio,
    assessment: Boolean,
    onAnswer: suspend (correct: Boolean, hinted: Boolean, elapsedMs: Long) -> Unit,
    next: () -> Unit,
) {
    ScrollToTop(exercise.id)
    val scope = rememberCoroutineScope()
    var answer by rememberSaveable { mutableStateOf("") }
    var result by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // This stays true once the hint is opened, even if it is hidden again, so the answer is still
    // reported as hinted.
    var hinted by rememberSaveable { mutableStateOf(false) }
    var showHint by rememberSaveable { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf(false) }
    // Monotonic clock, so wall-clock changes don't skew the elapsed time. This is not saveable, so
    // after recreation the timer restarts while answer, result and hint state survive.
    val started = remember { SystemClock.elapsedRealtime() }
    val listening = exercise.skill == "listening"

    // Stores the answer; the outcome is shown only once it has been saved.
    fun submit(expected: Boolean) {
        scope.launch {
            submitting = true
            saveError = false
            // The result is set only if onAnswer returns normally. On failure the question stays
            // open and a retry resends the same outcome with a fresh elapsed time.
            val stored = runCatching {
                val elapsed = SystemClock.elapsedRealtime() - started
                onAnswer(expected, hinted, elapsed)
            }.isSuccess
            if (stored) {
                result = expected
            } else {
                saveError = true
            }
            submitting = false
        }
    }
    CardPanel { CardContent(exercise, listening, audio, result, showHint) }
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
        CardPanel(container = MaterialTheme.colorScheme.secondaryContainer) {
            Text(
                if (correct) "إجابة صحيحة" else "الإجابة: ${exercise.answer}",
                style = MaterialTheme.typography.titleMedium,
            )
            if (listening) Hebrew(exercise.prompt)
            // The explanation is shown only when it differs from the answer.
            if (exercise.explanation != exercise.answer) {
                Text(exercise.explanation)
            }
        }
        Action("التالي", next)
    } ?: run {
        // Grading happens at tap time. Disabling the button while submitting prevents a second
        // save of the same answer.
        Action("تحقّق", { submit(expected = exercise.accepts(answer)) }, enabled = !submitting && answer.isNotBlank())
        // In assessment mode the hint can't be opened, so hinted is always false.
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
