package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/**
 * A learning track.
 */
@Serializable
data class Track(
    val id: String,
    val name: String,
    val description: String,
)
