package net.peldavio.ivrit

/**
 * Both fields default to zero, so SyncCursor() is the zero-valued starting cursor.
 */
data class SyncCursor(val id: Int = 0, val cursor: Long = 0L)
