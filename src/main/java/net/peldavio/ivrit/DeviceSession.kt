/*
 * Holds the learner id and token; the JSON key learner_id maps to learnerId.
 */
package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceSession(
    @SerialName("learner_id")
    val learnerId: String,
    val token: String,
)
