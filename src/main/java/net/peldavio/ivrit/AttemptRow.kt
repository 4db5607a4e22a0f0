package net.peldavio.ivrit

/**
 * Equality covers all three fields, so rows differing only in synced are unequal.
 */
data class AttemptRow(val id: String, val body: String, val synced: Boolean)
