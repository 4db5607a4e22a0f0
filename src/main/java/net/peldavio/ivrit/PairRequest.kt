/*
 * Serializable request bundling a code string with a Preferences value.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(val code: String, val preferences: Preferences)
