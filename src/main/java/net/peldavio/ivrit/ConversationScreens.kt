package net.peldavio.ivrit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The Speak screen: heading, the teacher and device card, the speech tester, and the scenario list
// (scenarios from the learner's tracks first, at most five).
@Composable
fun Speak(pack: Pack, profile: Preferences, linked: Boolean, capabilities: Capabilities, open: (String) -> Unit) { Heading("التحدّث", "اسمع العبارة، ردّ بصوتك، وراجع ما فهمه النظام."); CardPanel(color = MaterialTheme.colorScheme.secondaryContainer) { Text("المعلّم الشخصي", style = MaterialTheme.typography.titleLarge); Text(if (linked && capabilities.teacher) "احكِ بالعبرية أو اطلب شرحًا بالعربية." else "اربط جهازك بالخادم لتستخدم المحادثة التفاعلية."); Action(if (linked) "افتح المعلّم" else "ربط الجهاز", { open(if (linked) "teacher" else "settings") }) }; Item("مختبر التحدّث", "قراءة بصوت مرتفع وتقليد الجمل") { open("speech") }; Section("حوارات موجهة"); pack.scenarios.sortedByDescending { it.track in profile.tracks }.take(5).forEach { Item(it.title, it.environment) { open("scenario:${it.id}") } } }
