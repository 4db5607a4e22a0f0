package net.peldavio.ivrit.host

// Stand-ins for the device parts Robolectric lacks or leaves silent: the key store, media info
// for MediaPlayer, a Hebrew and an Arabic device voice with the TextToSpeech init callback, a
// microphone that hears a tone, and the RECORD_AUDIO grant. Host code for the launcher and the
// tests; not part of the app.

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

object Device {
    fun setUp(app: Application) {
        KeyStoreStandIn.install()
        // Every clip plays for 800 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(800, 0) }
        listOf("he-IL", "ar-PS").forEach { tag ->
            val locale = Locale.forLanguageTag(tag)
            ShadowTextToSpeech.addVoice(Voice("device-$tag", locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
            ShadowTextToSpeech.addLanguageAvailability(locale)
        }
        ShadowAudioRecord.setSourceProvider(ShadowAudioRecord.AudioRecordSourceProvider { _: AudioRecord -> Tone() })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    fun tearDown() {
        KeyStoreStandIn.remove()
    }

    // The init callback a device's engine makes once it is ready.
    fun voiceReady() {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    // A 440 Hz tone as 16-bit little-endian samples at 16 kHz, delivered in real time as a
    // microphone does.
    private class Tone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (at in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                val value = (8_000 * sin(2 * PI * 440 * sample++ / 16_000)).toInt()
                audioData[at] = value.toByte()
                audioData[at + 1] = (value shr 8).toByte()
            }
            if (isBlocking) Thread.sleep(sizeInBytes * 1_000L / 32_000)
            return sizeInBytes - sizeInBytes % 2
        }
    }
}
