/*
 * Serializable value pairing text with its provider and an optional confidence score.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val text: String,
    val confidence: Double? = null,
    val provider: String,
)
