/*
 * Sends one prompt to the teacher, continuing the session of the last conversation, and updates
 * Compose state. On success the exchange is appended and the typed text cleared; on failure an
 * Arabic status message is set and the typed text stays.
 */
package net.peldavio.ivrit

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun teacherSendRequest(
    messages: SnapshotStateList<Conversation>,
    repository: Repository,
    prompt: String,
    track: MutableState<String>,
    mode: MutableState<String>,
    typed: MutableState<String>,
    status: MutableState<String>,
    job: MutableState<Job?>,
) {
    try {
        // With no messages, or no session id on the last one, null is passed.
        val sessionId = messages.lastOrNull()?.output?.sessionId
        val reply = repository.teacher(Turn(prompt, track.value, mode.value, sessionId))
        messages += Conversation(prompt, reply)
        typed.value = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only a ServerError carries a status; other errors give null and fall to the generic
        // message.
        val httpStatus = (error as? ServerError)?.status
        if (BuildConfig.DEBUG) {
            // Logs only the exception class and status, and only in debug builds.
            Log.w(
                "IvritTeacher",
                "request failed: ${error.javaClass.simpleName} HTTP ${httpStatus ?: "-"}",
            )
        }
        // 401 asks the user to check device pairing settings, 429 asks them to wait and resend,
        // and anything else says the teacher is unavailable.
        status.value = when (httpStatus) {
            401 -> "انتهت صلاحية الربط. راجع إعدادات الجهاز."
            429 -> "الطلبات كثيرة الآن. انتظر قليلًا ثم أعد الإرسال."
            else -> "المعلّم غير متاح الآن. رسالتك جاهزة لإعادة المحاولة."
        }
    } finally {
        // Runs after success, failure and cancellation alike.
        job.value = null
    }
}
