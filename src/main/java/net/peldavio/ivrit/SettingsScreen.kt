/*
 * Builds the settings screen for pairing the device, syncing, refreshing content packs, editing
 * study preferences and deleting learning data. Preference edits go to a local copy that is
 * persisted only by the save action. Server actions go through run, which launches them on the
 * screen's coroutine scope. run shares a busy flag that disables the controls while a call is in
 * flight, and writes the success text or an error text into a message state shown under the
 * pairing panel.
 */
package net.peldavio.ivrit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(profile: Preferences, pack: Pack, repository: Repository, linked: Boolean, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on nothing, so a later change to the profile argument is ignored. Edits made on this
    // screen stay here until save writes them.
    val prefs = remember { mutableStateOf(profile) }
    // rememberSaveable keeps the typed URL across configuration changes. Debug builds prefill the
    // Android emulator's host loopback address, while release builds start empty so pairing stays
    // disabled until a URL is typed.
    val server = rememberSaveable { mutableStateOf(if (BuildConfig.DEBUG) "http://10.0.2.2:8000" else "") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Has three states: null hides the dialog, false asks to delete local data, and true asks to
    // delete the account. The value is passed straight to deleteProfile.
    val confirmDelete = remember { mutableStateOf<Boolean?>(null) }
    Heading("الإعدادات")
    CardPanel {
        Text("الدراسة على هذا الجهاز", style = MaterialTheme.typography.titleLarge)
        Text("حزمة المحتوى ${pack.version} · ${pack.audio.size} مقطعًا صوتيًا")
        if (linked) {
            Text("الجهاز مقترن بالخادم")
            // The lambda's final string is what run shows on success.
            OutlinedButton(onClick = { run(scope, busy, message) { repository.sync(); "اكتملت المزامنة." } }, enabled = !busy.value) { Text("مزامنة التقدّم") }
            // refreshPack's Boolean chooses the message: true means a new pack was downloaded,
            // false means the installed one is current.
            OutlinedButton(onClick = { run(scope, busy, message) { if (repository.refreshPack()) "نُزّلت حزمة جديدة." else "الحزمة المثبّتة محدثة." } }, enabled = !busy.value) { Text("البحث عن محتوى جديد") }
        } else {
            Text("يتيح لك الاقتران مزامنة التقدّم والوصول إلى المعلّم والتعرّف الصوتي.")
            // Input longer than 180 characters is cut off rather than rejected.
            OutlinedTextField(server.value, { server.value = it.take(180) }, Modifier.fillMaxWidth().testTag("server-url"), singleLine = true, enabled = !busy.value, label = { Text("عنوان الخادم") })
            OutlinedTextField(code.value, { code.value = it.take(96) }, Modifier.fillMaxWidth().testTag("pair-code"), singleLine = true, enabled = !busy.value, visualTransformation = PasswordVisualTransformation(), label = { Text("رمز الاقتران") })
            // Enabled only with a non-blank URL and a code of at least 12 characters. The code is
            // cleared only after pair returns, so a failed pairing keeps it for another try.
            Action(if (busy.value) "جارٍ الاتصال…" else "اربط الجهاز", { run(scope, busy, message) { repository.pair(server.value, code.value); code.value = ""; repository.refreshCapabilities(); "تم ربط الجهاز." } }, enabled = !busy.value && server.value.isNotBlank() && code.value.length >= 12)
        }
        if (message.value.isNotBlank()) Text(message.value)
    }
    ProfileFields(prefs.value, pack) { prefs.value = it }
    Section("المساعدة في القراءة")
    // Chip index 0 to 3 maps to level 1 to 4, so the third chip selects level 3.
    listOf("التشكيل واللفظ التقريبي", "التشكيل والمعنى", "قراءة دون تشكيل", "قراءة مستقلة").forEachIndexed { index, level ->
        FilterChip(selected = prefs.value.level == index + 1, onClick = { prefs.value = prefs.value.copy(level = index + 1) }, label = { Text(level) })
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(prefs.value.arabicStyle == "palestinian", { prefs.value = prefs.value.copy(arabicStyle = "palestinian") }, label = { Text("لهجة فلسطينية") })
        FilterChip(prefs.value.arabicStyle == "standard", { prefs.value = prefs.value.copy(arabicStyle = "standard") }, label = { Text("عربية فصحى") })
    }
    FilterChip(prefs.value.englishHelp, { prefs.value = prefs.value.copy(englishHelp = !prefs.value.englishHelp) }, label = { Text("إظهار الترجمة الإنجليزية المختصرة في المكتبة") })
    Section("الخصوصية")
    Text("عند استخدام المعلّم يُرسل نصّك وجزء من تقدّمك إلى مزوّد الذكاء الاصطناعي. تُرسل تسجيلات التمرين عند تفعيل التعرّف ثم تُحذف بعد المعالجة.")
    // Called directly on click rather than through run, so it is not blocked by busy and its
    // failures never reach message.
    Action("احفظ تفضيلاتي", { repository.save(prefs.value); back() })
    TextButton({ confirmDelete.value = false }, enabled = !busy.value) { Text("حذف بيانات التعلّم على هذا الجهاز") }
    if (linked) TextButton({ confirmDelete.value = true }, enabled = !busy.value) { Text("حذف الحساب والمزامنة") }
    // The dialog exists only while the state is non-null. Dismissing or confirming resets it to
    // null before any deletion starts.
    confirmDelete.value?.let { account ->
        AlertDialog(onDismissRequest = { confirmDelete.value = null }, confirmButton = {
            TextButton(onClick = { confirmDelete.value = null; run(scope, busy, message) { repository.deleteProfile(account); back(); "تم حذف بيانات التعلّم." } }, content = { Text("حذف") })
        }, dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("إلغاء") } }, title = { Text("تأكيد الحذف") }, text = { Text(if (account) "ستُحذف المحاولات وحساب الاقتران من الخادم والجهاز." else "ستُحذف المحاولات والإعدادات من هذا الجهاز وتُفصل جلسة الاقتران.") })
    }
}
// Runs a server operation while marking the screen busy and shows its result or an error message.
private fun run(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, operation: suspend () -> String) {
    // Both flags are set synchronously, so the controls disable and the old message clears before
    // the coroutine runs.
    busy.value = true; message.value = ""
    scope.launch {
        // Cancellation is rethrown so leaving the screen stops the call quietly, and finally still
        // clears busy. A ServerError with status 401 gets the expired or used code text, any other
        // status gets the unavailable text, and every other Exception gets the connection text.
        try { message.value = operation() }
        catch (error: CancellationException) { throw error }
        catch (error: ServerError) { message.value = if (error.status == 401) "رمز الاقتران منتهي أو مستخدَم. تحقّق من الرمز." else "الخادم غير متاح الآن." }
        catch (error: Exception) { message.value = "تعذّر إكمال العملية. تحقّق من الاتصال والعنوان." }
        finally { busy.value = false }
    }
}
