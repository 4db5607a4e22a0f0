package net.peldavio.ivrit

/**
 * One line of the speech lab: the item it is recorded against, its id, the Hebrew to say, its
 * Arabic meaning and its clip.
 */
data class SayLine(
    val item: String,
    val id: String,
    val he: String,
    val ar: String,
    val clip: String,
)
