/*
 * Serializable manifest carrying a version, SHA-256 string, size and audio entries keyed by
 * string.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class PackManifest(
    val version: Int,
    val sha256: String,
    val size: Int,
    val audio: Map<String, AudioInfo>,
)
