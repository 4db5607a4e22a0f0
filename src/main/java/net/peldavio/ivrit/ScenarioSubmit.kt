/*
 * Judges one scenario reply, asking the repository's teacher only when the reply did not match
 * locally, then records a context attempt and, for a correct captured spoken reply, a separate
 * speaking attempt. The note, variation and outcome states are then set from the teacher reply or
 * the local result; a failure other than cancellation sets an error note instead, and job is
 * cleared in every case.
 */
package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

suspend fun submitScenarioResponse(
    local: Boolean, linked: Boolean, capabilities: Capabilities, repository: Repository,
    response: String, scenario: Scenario, pack: Pack, step: Step, start: Long,
    aiSession: MutableState<String?>, index: MutableState<Int>, note: MutableState<String?>,
    captured: MutableState<Transcript?>, session: MutableState<String>, hint: MutableState<Boolean>,
    variation: MutableState<String>, outcome: MutableState<Boolean?>, job: MutableState<Job?>,
) = try {
    // A teacher failure other than cancellation gives null and leaves a note, which the blank-note
    // branch further down then keeps.
    val teacher = if (!local && linked && capabilities.teacher) try {
        repository.teacher(Turn(response, scenario.track, "scenario", aiSession.value, scenario.id, index.value))
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        note.value = "المراجعة المتصلة غير متاحة. راجع المثال أو جرّب صياغة أخرى."; null
    } else null
    val correct = local || teacher?.evaluation == "accepted"
    // No verdict is recorded when no teacher reply assessed a reply that did not match locally,
    // whether the teacher was not asked or gave no reply.
    val evaluated = if (!local && teacher == null) null else correct
    val speech = captured.value
    // Attempt ids count from one: index 0 in scenario "s1" gives "s1-1"; the duration is elapsed
    // real time since start.
    repository.add(
        attempt(
            pack, session.value, "${scenario.id}-${index.value + 1}", step.item, "context", "scenario",
            evaluated, hint.value, SystemClock.elapsedRealtime() - start, speech?.confidence
        )
    )
    speech?.let { t ->
        if (correct) repository.add(attempt(pack, session.value, "oral-${scenario.id}-${index.value + 1}", step.item, "speaking", "speech", true, hint.value, confidence = t.confidence))
    }
    if (teacher != null) {
        aiSession.value = teacher.sessionId
        // The teacher's Hebrew is shown as a variation only for an accepted reply.
        variation.value = if (correct) teacher.hebrew else ""
        note.value = teacher.explanation
    } else if (local) {
        variation.value = ""; note.value = "ردّك يحقّق المطلوب."
    } else if (note.value.isNullOrBlank()) {
        note.value = "جرّب ردًا أقرب إلى المطلوب أو أظهر المثال."
    }
    outcome.value = correct
} catch (e: CancellationException) { throw e } catch (e: Exception) {
    note.value = "تعذّر حفظ المحاولة، جرّب مرة ثانية."
} finally { job.value = null }
