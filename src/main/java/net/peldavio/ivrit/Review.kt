package net.peldavio.ivrit

import java.time.Instant

/**
 * The review state of one item and skill: its stage, when it is next due, and whether it is mastered.
 */
data class Review(
    val item: String,
    val skill: String,
    val stage: Int,
    val date: Instant,
    val mastered: Boolean,
)
