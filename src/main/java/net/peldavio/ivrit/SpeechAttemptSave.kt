/*
 * Records one spoken line as a speaking attempt under the id "speech-" plus the line id, and sets
 * confirmed to the accepted flag only after the save returns. A failure other than cancellation
 * sets saveError instead and leaves confirmed untouched, and saving is reset in every case.
 */
package net.peldavio.ivrit

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveSpeechAttempt(
    repository: Repository,
    pack: Pack,
    line: SayLine,
    accepted: Boolean,
    transcript: Transcript,
    session: MutableState<String>,
    confirmed: MutableState<Boolean?>,
    saveError: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) = try {
        repository.add(
            attempt(
                pack,
                session.value,
                "speech-${line.id}",
                line.item,
                "speaking",
                "speech",
                accepted,
                confidence = transcript.confidence,
            ),
        )
        confirmed.value = accepted
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveError.value = true
    } finally {
        saving.value = false
    }
