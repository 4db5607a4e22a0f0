package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable fun TeacherScreen(
    pack: Pack, profile: Preferences, repository: Repository, audio: Audio,
    linked: Boolean, capability: Capabilities, open: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<Conversation>() }
    var track by rememberSaveable { mutableStateOf(profile.tracks.firstOrNull() ?: "general") }
    var mode by rememberSaveable { mutableStateOf("free") }
    var language by rememberSaveable { mutableStateOf("he") }
    var typed by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var playback by remember { mutableStateOf<Job?>(null) }
    Heading("المعلّم الشخصي", "تحدّث بالعبرية أو اطلب شرحًا بالعربية.")
    // An unpaired device shows explanatory copy and a pairing action instead of the teacher.
    if (!linked) {
        CardPanel { Text("المعلّم الشخصي يحتاج إلى رابط آمن. التدريب المحلي يبقى متاحًا بلا حساب أو مزامنة.") }
        Action("ربط الجهاز") { open("settings") }
        Item("جرّب حوارًا موجّهًا", "تمارين متاحة دون اتصال") { open("listening") }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        listOf("free" to "محادثة", "guided" to "درس موجّه", "short" to "تدريب سريع").forEach { (value, label) ->
            FilterChip(mode == value, { mode = value; messages.clear() }, { Text(label) }, enabled = job == null)
        }
    }
    // The profile's own tracks surface first.
    val visibleTracks = pack.tracks.sortedBy { it.id !in profile.tracks }
    // Jumps to the first listed track, or keeps the current one when the pack has no tracks.
    OutlinedButton({ track = visibleTracks.firstOrNull()?.id ?: track }, enabled = job == null) {
        Text("المسار · " + visibleTracks.firstOrNull { it.id == track }?.name.orEmpty())
    }
    if (messages.isEmpty()) CardPanel {
        Text(
            when (mode) {
                "guided" -> "اطلب درسًا مثل: علّمني كيف أسأل عن موعد الوردية."
                "short" -> "اختَر عبارة تحتاجها واطلب تدريبًا قصيرًا عليها."
                else -> "ابدأ بتحية أو سؤال، مثل: كيف أطلب من الشخص أن يتكلم ببطء؟"
            }
        )
    }
    // Only the last six exchanges are drawn, but earlier ones stay in messages until the mode
    // changes.
    messages.takeLast(6).forEach { message ->
        CardPanel { Text(message.submitted) }
        CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) {
            // When the reply text is blank the explanation is shown instead, and nothing is shown
            // when there is no reply.
            Text(message.reply?.reply.orEmpty().ifBlank { message.reply?.explanation.orEmpty() })
            Row {
                message.reply?.hebrew?.takeIf(String::isNotBlank)?.let { hebrew ->
                    TextButton({
                        // Any clip already speaking is cancelled first, so only one plays at a
                        // time.
                        playback?.cancel()
                        playback = scope.launch { audio.speak(hebrew, "he", voice = true) }
                    }) { Text("استماع بالعبرية") }
                }
                message.reply?.transliteration?.takeIf(String::isNotBlank)?.let { Text("اللفظ: $it") }
                message.reply?.grammar?.takeIf(String::isNotBlank)?.let { Text("النحو: $it") }
            }
            message.reply?.error?.let { code ->
                Text(
                    when (code) {
                        "capability_disabled", "not_connected" -> "تعذّر تفعيل المحادثة. يمكنك استخدام التدريب المحلي حتى التحقق من الرابط."
                        "client_interrupted" -> "توقفت المحادثة عند فصل الاتصال قبل الرد الأخير."
                        else -> "تعذّر إكمال الطلب. حفظنا النص الذي كتبته بأمان."
                    },
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
    OutlinedTextField(
        typed,
        { typed = it.take(1_200) },
        Modifier.fillMaxWidth().testTag("teacher-input"),
        enabled = job == null,
        label = { Text("اكتب سؤالك أو ارفع ملاحظة تدريب") },
        minLines = 2
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(language == "he", { language = "he" }, { Text("إدخال عبري") })
        FilterChip(language == "ar", { language = "ar" }, { Text("إدخال عربي") })
    }
    // Keyed on the language so switching it gives a fresh voice input.
    key(language) {
        VoiceInput(repository, audio, language, capability.transcription && job == null) { typed = it.text }
    }
    Action(if (job == null) "إرسال للمعلّم" else "المعلّم يكتب…", {
        scope.launch {
            // Checked again inside the coroutine because a second click can arrive before
            // recomposition disables the button.
            if (typed.isBlank() || job != null) return@launch
            // Track, mode and text are captured before typed is cleared, so the request uses what
            // was on screen when it was sent.
            val requestTrack = track
            val requestMode = mode
            val submitted = typed
            typed = ""
            status = ""
            // Launched in the outer scope and stored in job only after launch returns, so the
            // finally block compares identity rather than assuming it still owns job.
            val active = scope.launch {
                try {
                    val result = repository.teacher(requestTrack, requestMode, submitted)
                    // A reply that arrives after cancellation is dropped instead of being
                    // appended.
                    if (isActive) messages += Conversation(submitted, result)
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that stopping a request is not shown as a
                    // connection failure by the generic catch below.
                    throw cancelled
                } catch (_: Exception) {
                    if (isActive) status = "تعذّر إكمال الاتصال. حفظنا سؤالك ولم تُفقد المسودة."
                } finally {
                    // Clears job only if it still refers to this request's coroutine, so a
                    // finished or cancelled request never unlocks a newer one.
                    if (job === coroutineContext[Job]) job = null
                }
            }
            job = active
        }
    }, enabled = job == null && typed.isNotBlank())
    // Cancelling runs the finally block above, which clears job and re-enables input.
    if (job != null) TextButton({ job?.cancel() }) { Text("إيقاف الطلب الحالي") }
    if (status.isNotBlank()) { Text(status, color = MaterialTheme.colorScheme.error); Item("الانتقال إلى حوار موجّه دون اتصال") { open("listening") } }
}
