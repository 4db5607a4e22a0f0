package net.peldavio.ivrit

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveSpeechAttempt(
    repo: Repository,
    pack: Pack,
    line: SayLine,
    accepted: Boolean,
    got: Transcript,
    sess: MutableState<String>,
    done: MutableState<Boolean?>,
    saveError: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) = try {
        repo.add(
            attempt(
                pack,
                sess.value,
                "speech-${line.id}",
                line.item,
                "speaking",
                "speech",
                accepted,
                confidence = got.confidence,
            ),
        )
        // Set only after the attempt is stored, so a failed save leaves it unchanged.
        done.value = accepted
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveError.value = true
    } finally {
        saving.value = false
    }
