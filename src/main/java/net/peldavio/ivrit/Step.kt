/*
 * Serializable data for one step, with a list of accepted strings beside single text fields.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Step(
    val prompt: String,
    val objective: String,
    val item: String,
    val accepted: List<String>,
    val audio: String
)
