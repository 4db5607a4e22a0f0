package net.peldavio.ivrit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

@Composable
fun WordPanel(word: Word, profile: Preferences, audio: Audio) {
    // Keyed on word and level, so a level change resets the toggle; assistance starts on only at
    // levels 1 and 2.
    var assist by rememberSaveable(word.id, profile.level) { mutableStateOf(profile.level <= 2) }
    CardPanel {
        // Letters keep the plain form large; their vocalized form appears below only with
        // assistance.
        Hebrew(if (word.category == "letter" || !assist) word.he else word.vocalized, large = true)
        if (word.category == "letter" && assist) Hebrew(word.vocalized)
        if (assist || profile.level <= 3) Text(word.ar, style = MaterialTheme.typography.bodyLarge)
        // Level 2 never shows pronunciation, even with assistance on.
        if (assist && (profile.level == 1 || profile.level >= 3)) Text(word.pronunciation)
        if (profile.englishHelp) Text(word.en)
        ClipControls(audio, word.audio)
        TextButton(onClick = { assist = !assist }) {
            Text(if (assist) "أخفِ المساعدة" else "أظهر المساعدة")
        }
    }
}

@Composable
fun Library(pack: Pack, profile: Preferences, audio: Audio) {
    var query by rememberSaveable { mutableStateOf("") }
    // Page size starts over whenever the query changes
    var count by rememberSaveable(query) { mutableStateOf(20) }
    val words = remember(query, pack) {
        val needle = normalizeAnswer(query)
        // An empty normalized query matches every word.
        pack.vocabulary.filter { needle.isEmpty() || listOf(it.he, it.ar, it.en, it.pronunciation).any { v -> normalizeAnswer(v).contains(needle) } }
    }
    Heading("قاموس التعلّم", "${words.size} نتيجة")
    OutlinedTextField(query, { query = it.take(80) }, label = { Text("بحث بالعربية/العبرية/النطق") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    // Keying by id keeps each panel's saved assist toggle with its word when filtering reorders
    // the list.
    words.take(count).forEach { key(it.id) { WordPanel(it, profile, audio) } }
    if (count < words.size) OutlinedButton(onClick = { count += 20 }) { Text("المزيد") }
}
