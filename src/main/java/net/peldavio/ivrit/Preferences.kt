package net.peldavio.ivrit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User learning preferences, serialized as JSON with snake_case keys for the
 * Arabic style and English help fields.
 */
@Serializable
data class Preferences(
    val minutes: Int = 60,
    val mode: String = "intensive",
    val tracks: List<String> = listOf("general"),
    val level: Int = 1,
    @SerialName("arabic_style") val arabicStyle: String = "palestinian",
    @SerialName("english_help") val englishHelp: Boolean = false,
)
