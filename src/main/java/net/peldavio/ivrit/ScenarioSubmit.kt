package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

suspend fun submitScenarioResponse(
    local: Boolean, linked: Boolean, caps: Capabilities, repo: Repository,
    response: String, sce: Scenario, p: Pack, st: Step, start: Long,
    aiSess: MutableState<String?>, idx: MutableState<Int>, note: MutableState<String?>,
    got: MutableState<Transcript?>, sess: MutableState<String>, hint: MutableState<Boolean>,
    vari: MutableState<String>, done: MutableState<Boolean?>, job: MutableState<Job?>,
) = try {
    // The teacher is asked only when not local, linked and capable; a failure leaves a note and a
    // null reply, while cancellation is rethrown.
    val teacher = if (!local && linked && caps.teacher) try {
        repo.teacher(Turn(response, sce.track, "scenario", aiSess.value, sce.id, idx.value))
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        note.value = "المراجعة المتصلة غير متاحة. راجع المثال أو جرّب صياغة أخرى."; null
    } else null
    // Local mode always counts as correct; otherwise only an "accepted" verdict does.
    val correct = local || teacher?.evaluation == "accepted"
    // No verdict is recorded when no teacher reply assessed a reply that did not match locally,
    // whether the teacher was not asked or gave no reply.
    val evaluated = if (!local && teacher == null) null else correct
    val speech = got.value
    repo.add(
        attempt(
            p, sess.value, "${sce.id}-${idx.value + 1}", st.item, "context", "scenario",
            evaluated, hint.value, SystemClock.elapsedRealtime() - start, speech?.confidence
        )
    )
    // A spoken attempt is logged only when a transcript exists and the reply was correct.
    speech?.let { t ->
        if (correct) repo.add(attempt(p, sess.value, "oral-${sce.id}-${idx.value + 1}", st.item, "speaking", "speech", true, hint.value, confidence = t.confidence))
    }
    if (teacher != null) {
        aiSess.value = teacher.sessionId
        vari.value = if (correct) teacher.hebrew else ""
        note.value = teacher.explanation
    } else if (local) {
        vari.value = ""; note.value = "ردّك يحقّق المطلوب."
    } else if (note.value.isNullOrBlank()) {
        note.value = "جرّب ردًا أقرب إلى المطلوب أو أظهر المثال."
    }
    done.value = correct
} catch (e: CancellationException) { throw e } catch (e: Exception) {
    note.value = "تعذّر حفظ المحاولة، جرّب مرة ثانية."
} finally { job.value = null }
