/*
 * Reports an answer through a suspending callback, then updates Compose state: the result on
 * success, the failure flag on other exceptions, and busy cleared in every case.
 */
package net.peldavio.ivrit

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun answerWithFeedback(
    onAnswer: suspend (Boolean, Boolean, Long) -> Unit,
    correct: Boolean,
    start: Long,
    hinted: MutableState<Boolean>,
    result: MutableState<Boolean?>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // start must come from elapsedRealtime so the elapsed time is measured on the same clock.
        onAnswer(correct, hinted.value, SystemClock.elapsedRealtime() - start)
        result.value = correct
    } catch (c: CancellationException) {
        // Rethrown so cancellation propagates instead of being marked as a failure.
        throw c
    } catch (_: Exception) {
        failed.value = true
    } finally {
        // Always release the busy flag, even when cancelled.
        busy.value = false
    }
}
