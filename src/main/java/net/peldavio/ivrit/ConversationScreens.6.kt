package net.peldavio.ivrit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    // Trimming here means surrounding spaces never affect matching or what scenarioTurn receives.
    val response = readAnswer(answer).trim()
    // Computed before launching so the local match and the coroutine both use the answer as
    // trimmed at submit time, not later edits.
    val local = acceptedResponse(response, step.accepted)
    // The launched Job is stored so it can be reached later, and scenarioTurn gets the same state
    // to work with.
    writeJob(
        job,
        scope.launch {
            scenarioTurn(
                local = local,
                linked = linked,
                capabilities = capabilities,
                repository = repository,
                response = response,
                scenario = scenario,
                pack = pack,
                step = step,
                begin = begin,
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
}
