package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/** What a sync returns: a cursor, whether more follows, acknowledged ids and attempts. */
@Serializable
data class SyncPage(
    val cursor: Long,
    val more: Boolean,
    val acknowledged: List<String>,
    val attempts: List<Attempt>,
)
