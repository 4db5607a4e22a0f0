package net.peldavio.ivrit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the speech practice screen and the handlers that record a recognized answer and advance to the next phrase.

/** Stops playback and moves to the next prompt of the current queue, wrapping around at its end. */
fun advancePhrase(
    audio: Audio,
    queue: List<List<*>>,
    index: MutableState<Int>,
    phrase: MutableState<Boolean>,
) {
    // Stops playback first so audio from the previous prompt does not keep playing.
    audio.stop()
    // Picks queue[1] in phrase mode and queue[0] otherwise, and wraps at the end: index 4 of a
    // five-item queue becomes 0. An empty queue throws ArithmeticException.
    index.value = (index.value + 1) % queue[if (phrase.value) 1 else 0].size
}

/** A recognized line: grade it locally and save it in the background. */
fun onRecognized(
    recognized: Transcript,
    line: SayLine,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
    repository: Repository,
    pack: Pack,
    session: MutableState<String>,
    confirmed: MutableState<Boolean?>,
) {
    // Clears any earlier failure so only the outcome of this save is shown.
    saving.value = true
    saveFailed.value = false
    // Grading happens before the save starts, so the result never depends on whether the save
    // succeeds. Only line.he counts as an accepted answer.
    val correct = acceptedResponse(recognized.text, listOf(line.he))
    scope.launch {
        // Once the save completes, confirmed holds the grade; a failed save sets saveFailed.
        saveSpeechAttempt(repository, pack, line, correct, recognized, session, confirmed, saveFailed, saving)
    }
}

private fun readConfirmed(confirmed: MutableState<Boolean?>): Boolean? =
    confirmed.value

private fun writeConfirmed(confirmed: MutableState<Boolean?>, value: Boolean?) {
    confirmed.value = value
}

private fun readSaving(saving: MutableState<Boolean>): Boolean =
    saving.value

private fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readSaveFailed(saveFailed: MutableState<Boolean>): Boolean =
    saveFailed.value

private fun writeSaveFailed(saveFailed: MutableState<Boolean>, value: Boolean) {
    saveFailed.value = value
}

private fun readSession(session: MutableState<String?>): String? =
    session.value

private fun readTranscript(transcript: MutableState<Transcript?>): Transcript? =
    transcript.value

private fun writeTranscript(transcript: MutableState<Transcript?>, value: Transcript?) {
    transcript.value = value
}

private fun writeIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

private fun readIndex(index: MutableState<Int>): Int =
    index.value

private fun writePhrase(phrase: MutableState<Boolean>, value: Boolean) {
    phrase.value = value
}

private fun readPhrase(phrase: MutableState<Boolean>): Boolean =
    phrase.value
