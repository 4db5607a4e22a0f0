package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one breaks decoding existing data.
 */
@Serializable
data class Exercise(
    val id: String,
    val item: String,
    val skill: String,
    val prompt: String,
    val choices: List<String>,
    val answer: String,
    val audio: String,
    val explanation: String,
    val hint: String,
    // Set by the lesson for assisted reading: the vocalized word shown in place of the prompt.
    val vocalized: String? = null,
)
