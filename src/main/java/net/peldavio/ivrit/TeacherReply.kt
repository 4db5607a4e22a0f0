package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured reply from the teacher. Serial names map the JSON keys.
 */
@Serializable
data class TeacherReply(
    @SerialName("reply_he") val hebrew: String,
    @SerialName("explanation_ar") val explanation: String,
    @SerialName("correction_he") val correction: String,
    @SerialName("next_exercise_ar") val exercise: String,
    @SerialName("session_id") val sessionId: String,
    val evaluation: String,
)
