package net.peldavio.ivrit

/**
 * Pairs a submitted string with a TeacherReply.
 */
data class Conversation(
    val submitted: String,
    val output: TeacherReply,
)
