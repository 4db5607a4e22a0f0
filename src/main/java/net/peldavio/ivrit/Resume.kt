package net.peldavio.ivrit

/**
 * Where a lesson continues: the session id and the number of exercises already answered in it.
 */
data class Resume(val id: String, val count: Int)
