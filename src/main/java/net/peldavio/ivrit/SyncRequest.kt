package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/**
 * What a sync sends up: attempts plus a cursor.
 */
@Serializable
data class SyncRequest(
    val cursor: Long,
    val attempts: List<Attempt>,
)
