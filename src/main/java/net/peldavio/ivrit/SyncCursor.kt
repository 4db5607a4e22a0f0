/*
 * Room row holding a Long cursor under an id that defaults to 0.
 */
package net.peldavio.ivrit

import androidx.room.Entity

@Entity(tableName = "sync_cursor", primaryKeys = ["id"])
data class SyncCursor(val id: Int = 0, val cursor: Long = 0L)
