package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun TeacherScreen(modifier: Modifier, repository: Repository, settings: Settings, practice: Practice?) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<Conversation>() }
    val audio = remember { Audio() }
    var track by remember { mutableStateOf("vocab") }
    var mode by remember { mutableStateOf("teacher") }
    var language by remember { mutableStateOf("رومانية") }
    var typed by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var playback by remember { mutableStateOf<Job?>(null) }
    // Stops audio when this screen leaves composition.
    DisposableEffect(audio) { onDispose { audio.stop() } }

    // Stops any running playback before speaking the given text.
    fun play(text: String, locale: String) {
        // Cancels any previous clip first, so two texts never play over each other.
        playback?.cancel()
        status = ""
        playback = scope.launch {
            try {
                val ok = audio.say(text, locale)
                // A false result means dynamic speech is unavailable on this device, not that an
                // exception occurred.
                if (!ok) status = "الصوت الديناميكي غير متاح لهذا الجهاز."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = "تعذّر تشغيل الصوت الديناميكي."
            }
        }
    }

    Column(
        modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Hebrew("מורה שמשי — שיחות ומדריך", size = 26, bold = true)
        trackExplain(track)?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
            // Switching mode drops the shown messages, since they were generated under the
            // previous mode.
            TextButton(
                onClick = {
                    mode = "teacher"
                    messages.clear()
                },
                content = {
                    if (mode == "teacher") Hebrew("🎓 المعلّم", bold = true) else Text("🎓 المعلّم", maxLines = 1)
                })
            TextButton(
                onClick = {
                    mode = "conversation"
                    messages.clear()
                },
                content = {
                    if (mode == "conversation") Hebrew("💬 محادثة", bold = true) else Text("💬 محادثة", maxLines = 1)
                })
        }
        // The button label uses the current track's Hebrew label, or stays empty when the id is
        // not in tracks.
        val next = tracks.firstOrNull { it.id == track }
        TextButton(
            onClick = {
                // Moves on to the track after the current one, wrapping around.
                val idx = tracks.indexOfFirst { it.id == track }.coerceAtLeast(0)
                track = tracks[(idx + 1) % tracks.size].id
                messages.clear()
            },
            modifier = Modifier.fillMaxWidth(),
            content = {
                Text("▸ ${next?.labelHe ?: ""}", textAlign = TextAlign.Center, maxLines = 2)
            })
        Text("${trackLabel(track)}  ·  ${modeLabel(mode)}", color = MaterialTheme.colorScheme.primary)
        if (track == "reading" && practice != null) {
            // The reading panel only fills the input field; sending still requires the send
            // button.
            ReadingPanel(settings, messages, practice, onSend = { prompt -> typed = prompt }, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 6,
            placeholder = { Text("اكتب هنا…  (عبرية / رومانية / إنجليزية)", color = TextDim) },
            trailingIcon = {
                LiveSayButton(language = "he") { typed = it }
            },
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            TextButton(onClick = { language = "رومانية" }) {
                if (language == "رومانية") Hebrew("[رومانية] ✓", color = AccentPink, bold = true) else Text("[رومانية]")
            }
            TextButton(onClick = { language = "عبرية" }) {
                if (language == "عبرية") Hebrew("[עברית] ✓", color = AccentPink, bold = true) else Text("[עברית]")
            }
            TextButton(onClick = { language = "إنجليزية" }) {
                if (language == "إنجليزية") Text("[EN ✓]", color = AccentPink) else Text("[EN]")
            }
            TextButton(onClick = {
                messages.clear(); status = ""; typed = ""
            }) { Text("[محادثة جديدة]") }
        }
        if (status.isNotBlank()) {
            Text(
                status,
                color = MaterialTheme.colorScheme.error
            )
        }
        // Enabled only while no request is in flight and the field has non-blank text. The finally
        // block clears job, so a failed send re-enables the button.
        TextButton(enabled = job == null && typed.isNotBlank(), onClick = {
            val prompt = typed.trim()
            status = ""
            job = scope.launch {
                try {
                    val model = repository.generateConversation(track, mode, prompt, "")
                    // The input is cleared only after a reply arrives, so a failed request leaves
                    // the typed text in place for resending.
                    typed = ""
                    // Each new id is one more than the largest existing id, or 1 for an empty
                    // list. For example, ids 1, 2 and 5 give 6.
                    val id = if (messages.isEmpty()) 1 else messages.maxOf { it.id } + 1
                    messages.add(Conversation(id, model, prompt))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: BadJsonException) {
                    status = "جاء الرد بصيغة غير صحيحة. أعد المحاولة."
                } catch (e: Exception) {
                    status = "تعذّر التواصل مع MiniMax. النص المكتوب لم يُحذف — أعد الإرسال عند عودة الخدمة."
                } finally {
                    job = null
                }
            }
        }) { Hebrew("📤 أرسل إليه", color = AccentPink) }
        for (message in messages) {
            CardPanel {
                Hebrew(message.output.hebrew)
                Text(message.output.explanation)
                if (message.output.correction.isNotBlank()) Hebrew(message.output.correction)
                Text(
                    message.output.exercise, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { play(message.output.hebrew, "he") }) { Text("▶🔊 عبري") }
                    TextButton(onClick = { play(message.output.explanation, "ar") }) { Text("▶🔊 عربي") }
                }
            }
        }
        if (showGuideButton.value) {
            TextButton(onClick = {
                onTeachGuide({ m ->
                    messages.add(Conversation((messages.maxOfOrNull { it.id } ?: 1) + 1, m, "")); status = ""
                }, { status = it })
            }) { Hebrew("📖 الدليل الشامل — كل ما ورد في الكتاب", color = AccentPink) }
        }
    }
}
