/*
 * Serializable value pairing text with its language.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class SpeechRequest(val text: String, val language: String)
