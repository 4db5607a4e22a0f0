package net.peldavio.ivrit

/**
 * Private to this file; pairs a submitted string with a TeacherReply.
 */
private data class Conversation(
    val submitted: String,
    val output: TeacherReply,
)
