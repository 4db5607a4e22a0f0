/*
 * Describes one recorded attempt at an item within a session as a kotlinx-serializable data class
 * whose JSON keys use snake_case names via SerialName.
 */
package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * exerciseId, hint, responseMs and confidence have defaults, so their keys may be missing when
 * decoding; correct is nullable but has no default.
 */
@Serializable
data class Attempt(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("item_id") val itemId: String,
    @SerialName("exercise_id") val exerciseId: String? = null,
    @SerialName("pack_version") val packVersion: Int,
    @SerialName("occurred_at") val occurredAt: String,
    val skill: String,
    @SerialName("exercise_type") val exerciseType: String,
    val correct: Boolean?,
    val hint: Boolean = false,
    @SerialName("response_ms") val responseMs: Long = 0,
    @SerialName("recognition_confidence") val confidence: Double? = null,
)
