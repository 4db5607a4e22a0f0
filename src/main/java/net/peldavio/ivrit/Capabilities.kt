/*
 * Serializable feature flags; a flag missing from decoded input defaults to false.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Capabilities(
    val teacher: Boolean = false,
    val transcription: Boolean = false,
    val speech: Boolean = false,
)
