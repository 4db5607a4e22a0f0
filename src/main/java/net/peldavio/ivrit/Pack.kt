/*
 * Holds one serializable content pack of lessons, vocabulary, sentences, dialogues, scenarios,
 * assessments and keyed audio details.
 */
package net.peldavio.ivrit

import kotlinx.serialization.Serializable

@Serializable
data class Pack(
    val version: Int,
    val tracks: List<Track>,
    val lessons: List<Lesson>,
    val vocabulary: List<Word>,
    val sentences: List<Sentence>,
    val dialogues: List<Dialogue>,
    val scenarios: List<Scenario>,
    val assessments: List<Lesson>,
    val audio: Map<String, AudioInfo>,
) {
    /**
     * Rebuilt on every access; if two words share an id, the later one in the list wins.
     */
    val words: Map<String, Word> get() = vocabulary.associateBy { it.id }
}
