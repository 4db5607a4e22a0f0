/*
 * Carries serializable metadata describing one audio item, including its hash string.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class AudioInfo(
    val size: Int,
    val sha256: String,
    val voice: String,
    val kind: String,
)
