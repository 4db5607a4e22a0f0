package net.peldavio.ivrit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun Progress(pack: Pack, attempts: List<Attempt>, open: (String) -> Unit) {
    val memory = remember(attempts) { reviews(attempts) }
    // Attempts with a null correct are unscored and are left out of every count below; only the
    // day-7 score uses all attempts.
    val scored = attempts.filter { it.correct != null }
    Heading("التقدّم", "نتائج مبنية على محاولاتك في الدروس والتقييمات.")
    CardPanel(containerColor = MaterialTheme.colorScheme.secondaryContainer) {
        Text("${memory.count { it.mastered }} مهارة مثبتة", style = MaterialTheme.typography.headlineMedium)
        Text("${scored.size} إجابة مُقيّمة · ${scored.count { it.correct == true && !it.hint }} صحيحة من دون تلميح")
    }
    skillLabels.forEach { (key, label) ->
        val evidence = scored.filter { it.skill == key }
        CardPanel {
            Text(label, style = MaterialTheme.typography.titleMedium)
            if (evidence.isEmpty()) Text("لا توجد أدلة كافية بعد") else {
                // Hinted correct answers count toward evidence.size but not toward success, so 3
                // clean answers out of 4 scored gives 0.75.
                val successful = evidence.count { it.correct == true && !it.hint }
                // evidence is non-empty in this branch, so the division never divides by zero.
                LinearProgressIndicator(
                    progress = { successful / evidence.size.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("$successful من ${evidence.size} من دون تلميح")
            }
        }
    }
    Section("جاهزية التواصل المهني")
    for (track in pack.tracks) {
        // Each track's readiness is judged by its day-7 assessment; tracks without one are skipped.
        val test = pack.assessments.firstOrNull { it.track == track.id && it.day == 7 } ?: continue
        val score = lessonScore(test, attempts)
        val words = pack.vocabulary.filter { it.track == track.id }.map { it.id }.toSet()
        val scenarios = scored.count {
            it.itemId in words && it.skill == "context" && it.correct == true && !it.hint
        }
        val speaking = scored.count {
            it.itemId in words && it.skill == "speaking" && it.correct == true && !it.hint
        }
        // A null score drops the reading and listening part, leaving only the two counts.
        val summary = (score?.let { "القراءة والاستماع: $it٪ · " } ?: "") +
            "مواقف محقّقة: $scenarios · ردود منطوقة: $speaking"
        Item(track.name, summary) { open("assessment:${test.id}") }
    }
    // occurredAt values are compared as strings.
    val recent = scored.maxByOrNull { it.occurredAt }
    if (recent != null) {
        Section("آخر تمرين")
        Text("${skillLabels[recent.skill]} · ${recent.occurredAt.take(10)}")
    }
}
