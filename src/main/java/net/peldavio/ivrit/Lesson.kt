/*
 * Lesson data read and written through kotlinx.serialization.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/**
 * A missing items field decodes as empty, while exercises must be present.
 */
@Serializable
data class Lesson(
    val id: String,
    val day: Int,
    val track: String,
    val title: String,
    val introduction: String,
    val items: List<String> = emptyList(),
    val exercises: List<Exercise>,
)
