package net.peldavio.ivrit

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val RATE = 16_000

// Records from the microphone until stopped, sends the WAV to the server's recogniser and hands
// the transcript on.
@Composable
fun VoiceInput(repository: Repository, audio: Audio, language: String, enabled: Boolean, onResult: (Transcript) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null while idle; set while recording, and stopping it ends the recording.
    var recording by remember { mutableStateOf<AtomicBoolean?>(null) }
    var sending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    fun record() {
        audio.stop()
        failed = false
        val stop = AtomicBoolean(false).also { recording = it }
        scope.launch {
            try {
                val pcm = withContext(Dispatchers.IO) { capture(stop) }
                recording = null
                sending = true
                onResult(repository.transcribe(wav(pcm), language))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed = true
            } finally {
                recording = null
                sending = false
            }
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) record() else failed = true
    }
    val active = recording
    OutlinedButton(onClick = {
        when {
            active != null -> active.set(true)
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> record()
            else -> permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }, enabled = active != null || (enabled && !sending)) {
        Text(if (active != null) "⏹ أوقف التسجيل" else "🎙 سجّل صوتك")
    }
    if (active != null) Text("جارٍ التسجيل… اضغط للإيقاف.")
    if (sending) Text("جارٍ إرسال التسجيل…")
    if (failed) Text("تعذّر التسجيل أو التعرّف على الصوت.", color = MaterialTheme.colorScheme.error)
}

// 16 kHz mono 16-bit PCM until stop is set, at most one minute.
@SuppressLint("MissingPermission")
private fun capture(stop: AtomicBoolean): ByteArray {
    val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(3_200)
    val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
    val pcm = ByteArrayOutputStream()
    val buffer = ByteArray(size)
    try {
        recorder.startRecording()
        while (!stop.get() && pcm.size() < RATE * 2 * 60) {
            val read = recorder.read(buffer, 0, buffer.size)
            if (read < 0) throw IOException("Microphone read failed: $read")
            pcm.write(buffer, 0, read)
        }
        recorder.stop()
    } finally {
        recorder.release()
    }
    return pcm.toByteArray()
}

// A RIFF/WAVE header in front of the PCM samples.
private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(pcm.size).put(pcm)
    .array()
