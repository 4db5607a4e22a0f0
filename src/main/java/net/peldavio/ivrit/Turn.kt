/*
 * Serializable record of text tagged with track and mode, plus optional ids.
 */
package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Turn(
    val text: String,
    val track: String,
    val mode: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("scenario_id") val scenarioId: String? = null,
    val objective: Int = 0,
)
