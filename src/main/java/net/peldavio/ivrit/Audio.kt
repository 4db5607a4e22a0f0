/*
 * Plays speech for Hebrew or Arabic text through one MediaPlayer or the platform TextToSpeech
 * engine. Clips come from the repository's cached file or else from bundled assets. Spoken text
 * first tries server synthesis, written to a temp file, when the repository is linked and reports
 * speech support, and otherwise falls back to the local engine. Each playback path calls stop
 * first, so a new sound cuts off the previous one and removes its temp file.
 */
package net.peldavio.ivrit

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class Audio(
    private val context: Context,
    private val repository: Repository,
) {
    /**
     * The active player; listeners compare against it so callbacks from a replaced player do
     * nothing.
     */
    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * Created on the first local request and completed with the engine's init result; later calls
     * reuse it, so the engine is built once.
     */
    private var voiceReady: CompletableDeferred<Boolean>? = null
    private var playbackFile: File? = null

    fun stop() {
        player?.release()
        player = null
        playbackFile?.delete()
        playbackFile = null
        tts?.stop()
    }

    fun close() {
        stop()
        voiceReady?.cancel()
        tts?.shutdown()
    }

    /**
     * A cached path wins; if cachedAudio or its path is null, the asset audio/<id>.mp3 is used
     * instead.
     */
    fun clip(id: String, speed: Float = 1f) {
        play(speed) { media ->
            repository.cachedAudio(id)?.path?.let(media::setDataSource) ?: context.assets
                .openFd("audio/$id.mp3")
                .use { asset ->
                    media.setDataSource(
                        asset.fileDescriptor,
                        asset.startOffset,
                        asset.length,
                    )
                }
        }
    }

    suspend fun say(text: String, language: String, speed: Float = 1f): Boolean {
        if (repository.linked.value && repository.capability.value.speech) {
            val synthesized = try {
                repository.synthesize(text, language)
            } catch (error: CancellationException) {
                throw error
            } catch (e: IOException) {
                null
            }
            synthesized?.let { audio ->
                val file = withContext(Dispatchers.IO) {
                    // A RIFF header marks WAV data; anything else is treated as MP3.
                    val extension = if (audio.size >= 4 && audio.decodeToString(0, 4) == "RIFF") ".wav" else ".mp3"
                    File.createTempFile("ivrit-tts", extension, context.cacheDir).apply {
                        writeBytes(audio)
                    }
                }
                try {
                    play(speed) { it.setDataSource(file.path) }
                    // Set only after play, because play calls stop, which would delete this new
                    // file if it were already recorded here.
                    playbackFile = file
                    return true
                } catch (e: IOException) {
                    // The file is removed, and control falls through to the local voice.
                    file.delete()
                }
            }
        }
        return localVoice(text, language, speed)
    }

    private suspend fun localVoice(text: String, language: String, rate: Float): Boolean {
        val pending = voiceReady ?: CompletableDeferred<Boolean>().also { gate ->
            voiceReady = gate
            tts = TextToSpeech(context) { status -> gate.complete(status == TextToSpeech.SUCCESS) }
        }
        // Waits at most 2.2 seconds: a timeout gives null and a failed init gives false. The gate
        // stays cached, so a failed init is not retried.
        if (withTimeoutOrNull(2_200) { pending.await() } != true) {
            return false
        }
        val engine = tts ?: return false
        val locale = Locale.forLanguageTag(if (language == "he") "he-IL" else "ar-PS")
        // Offline voices of the same language; an exact locale match outranks quality.
        val voice = engine.voices.orEmpty()
            .filter { candidate ->
                !candidate.isNetworkConnectionRequired &&
                    candidate.locale.language == locale.language
            }
            .maxByOrNull { candidate -> (if (candidate.locale == locale) 1_000 else 0) + candidate.quality }
            ?: return false
        stop()
        engine.voice = voice
        engine.setSpeechRate(rate)
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ivrit-current") ==
            TextToSpeech.SUCCESS
    }

    private fun play(rate: Float, bind: (MediaPlayer) -> Unit) {
        stop()
        val media = MediaPlayer()
        try {
            media.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            bind(media)
            // The identity checks keep callbacks from a replaced player from stopping the current
            // one.
            media.setOnCompletionListener { if (player === it) stop() }
            media.setOnErrorListener { failed, _, _ -> if (player === failed) stop(); true }
            media.setOnPreparedListener { prepared ->
                if (player === prepared) {
                    prepared.playbackParams = prepared.playbackParams.setSpeed(rate).setPitch(1f)
                    prepared.start()
                }
            }
            // Assigned before prepareAsync so that the prepared listener's identity check passes.
            player = media
            media.prepareAsync()
        } catch (error: Exception) {
            // A half-built player is released, and the failure is rethrown as IOException, which
            // say catches.
            media.release()
            player = null
            throw IOException("Audio unavailable", error)
        }
    }
}
