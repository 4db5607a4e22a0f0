/*
 * Serializable sentence record whose phone_audio and noise_audio keys map to camel-case properties
 * and default to null, so input lacking them still decodes.
 */
package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Sentence(
    val id: String,
    val he: String,
    val ar: String,
    val audio: String,
    @SerialName("phone_audio") val phoneAudio: String? = null,
    @SerialName("noise_audio") val noiseAudio: String? = null,
)
