/*
 * Holds a record of nine string fields; data class equality compares every field.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

/**
 * Lacking defaults, every property must appear when decoding with kotlinx.serialization.
 */
@Serializable
data class Word(
    val id: String,
    val track: String,
    val he: String,
    val vocalized: String,
    val ar: String,
    val pronunciation: String,
    val en: String,
    val audio: String,
    val category: String
)
