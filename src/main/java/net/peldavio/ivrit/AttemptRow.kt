/*
 * Room row for the attempts table, keyed by id, holding a text body and a synced flag.
 */
package net.peldavio.ivrit

import androidx.room.Entity

@Entity(tableName = "attempts", primaryKeys = ["id"])
data class AttemptRow(val id: String, val body: String, val synced: Boolean)
