/*
 * Serializable scenario record pairing descriptive text fields with an ordered list of steps.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Scenario(
    val id: String,
    val track: String,
    val title: String,
    val context: String,
    val environment: String,
    val steps: List<Step>,
)
