/*
 * Serializable record of a dialogue: its id, title, audio track reference and text lines.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Dialogue(
    val id: String,
    val title: String,
    val track: String,
    val lines: List<String>,
)
