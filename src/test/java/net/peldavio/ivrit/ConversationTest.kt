package net.peldavio.ivrit

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import net.peldavio.ivrit.host.Device
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ConversationTest : Harness() {
    private val reply = TeacherReply("שלום לך", "تحية", "שָׁלוֹם", "قل صباح الخير", "s-1", "accepted")
    private val heard = CopyOnWriteArrayList<RecordedRequest>()
    private var turn: () -> MockResponse = { ok(reply) }
    private var speech: () -> MockResponse = { ok(Transcript("שלום", 0.9, "stub")) }
    private var voice: () -> MockResponse = { MockResponse().setBody("RIFF") }

    // The server a paired learner talks to: teacher, speech and the sync the teacher runs first.
    private fun server(speaks: Boolean = true) = serve { r ->
        heard += r
        when (r.path!!.substringBefore('?')) {
            "/api/v1/capabilities" -> ok(Capabilities(true, true, speaks))
            "/api/v1/teacher/turn" -> turn()
            "/api/v1/speech/synthesize" -> voice()
            "/api/v1/speech/transcribe" -> speech()
            "/api/v1/profile" -> MockResponse()
            "/api/v1/attempts/sync" -> ok(SyncPage(0, false, emptyList(), emptyList()))
            else -> null
        }
    }.also { pair() }

    private fun input(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    private fun record() { tap("سجّل صوتك"); tap("أوقف التسجيل") }
    private fun turns() = heard.filter { it.path == "/api/v1/teacher/turn" }.map { json.decodeFromString<Turn>(it.body.clone().readUtf8()) }

    @Test
    fun teacherRepliesSpeaksStopsAndAsksToPairWhenUnlinked() {
        server(speaks = false)
        launch()
        tap("التحدّث")
        tap("افتح المعلّم")
        input("teacher-input", "מה נשמע")
        tap("إرسال للمعلّم")
        listOf(reply.hebrew, reply.explanation, reply.correction, reply.exercise).forEach(::see)
        tap("استماع بالعبرية")
        Device.voiceReady()
        compose.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == reply.hebrew }
        turn = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        input("teacher-input", "עוד")
        tap("إرسال للمعلّم")
        tap("إيقاف الطلب الحالي")
        see("إرسال للمعلّم")
        see("עוד")
        repository.linked.value = false
        tap("ربط الجهاز")
        see("احفظ تفضيلاتي")
    }

    @Test
    fun teacherTrackButtonMovesToTheNextTrackAndTheTurnCarriesIt() {
        server()
        launch()
        tap("التحدّث"); tap("افتح المعلّم")
        tap("المسار · عام"); see("المسار · العبرية بالشغل")
        input("teacher-input", "שלום")
        tap("إرسال للمعلّم"); see(reply.exercise)
        assertEquals("work", turns().last().track)
        tap("المسار · العبرية بالشغل"); see("المسار · عام")
    }

    @Test
    fun scenarioChecksEachStepShowsTheExampleAndEnds() {
        launch()
        tap("التحدّث")
        tap("لقاء الجار الصبح")
        tap("أظهر الكلام العبري")
        see("בוקר טוב! מה שלומך?")
        input("scenario-reply", "בוקר טוב")
        tap("تحقّق من الرد")
        see("ردّك يحقّق المطلوب.")
        tap("تابع")
        tap("عرض مثال")
        see("להתראות")
        input("scenario-reply", "שלום")
        tap("تحقّق من الرد")
        see("جرّب ردًا أقرب")
        input("scenario-reply", "להתראות")
        tap("تحقّق من الرد")
        tap("تابع")
        see("اكتملت المحاكاة")
        compose.waitUntil(5_000) { attempts().size == 3 }
        val steps = setOf("meet-neighbor-1" to true, "meet-neighbor-2" to null, "meet-neighbor-2" to true)
        assertEquals(steps, attempts().map { it.exerciseId to it.correct }.toSet())
    }

    @Test
    fun speechLabGradesStoresReRecordsAndMovesOnInBothModes() {
        server()
        launch()
        tap("التحدّث")
        tap("مختبر التحدّث")
        see("שָׁלוֹם")
        record()
        see("النص المُلتقط")
        tap("أعد التسجيل")
        record()
        tap("أكّد النص")
        see("استرجعت العبارة المطلوبة.")
        compose.waitUntil(5_000) { attempts().any { it.exerciseId == "speech-shalom" && it.correct == true && it.skill == "speaking" } }
        tap("العبارة التالية")
        see("תּוֹדָה")
        tap("عبارة")
        see("שלום, מה שלומך?")
        record()
        tap("أكّد النص")
        see("جرّب العبارة من جديد")
        tap("العبارة التالية")
        see("תודה, אני בסדר.")
    }

    @Test
    fun voiceInputSendsTheRecordingAsWavAndFillsTheDraft() {
        speech = { ok(Transcript("מה שלומך", null, "stub")) }
        server()
        launch()
        tap("التحدّث")
        tap("افتح المعلّم")
        tap("سجّل صوتك")
        see("جارٍ التسجيل")
        tap("أوقف التسجيل")
        see("מה שלומך")
        val sent = heard.single { it.path == "/api/v1/speech/transcribe?language=he" }.body.readByteArray()
        val at = String(sent, Charsets.ISO_8859_1).indexOf("RIFF")
        assertTrue(String(sent, 0, at, Charsets.ISO_8859_1).contains("name=\"audio\""))
        // A RIFF/WAVE header for 16 kHz mono 16-bit PCM, then the tone, then the part's end.
        val size = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN).getInt(at + 40)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array()
        assertArrayEquals(header, sent.copyOfRange(at, at + 44))
        assertTrue(sent.copyOfRange(at + 44, at + 44 + size).any { it != 0.toByte() })
        assertEquals("\r\n--", String(sent, at + 44 + size, 4, Charsets.ISO_8859_1))
        speech = { MockResponse().setResponseCode(500) }
        record()
        see("تعذّر التسجيل أو التعرّف")
    }

    // One spoken check of meet-neighbor's first step while paired: verdict, note, variation and
    // the attempts it stored.
    private fun check(text: String): List<Any?> {
        val pack = pack()
        val scenario = pack.scenarios.first()
        val step = scenario.steps.first()
        val (note, done, variation) = Triple(mutableStateOf<String?>(null), mutableStateOf<Boolean?>(null), mutableStateOf(""))
        val before = attempts().map { it.id }
        runBlocking {
            submitScenarioResponse(
                acceptedResponse(text, step.accepted), true, Capabilities(teacher = true), repository, text, scenario, pack, step,
                SystemClock.elapsedRealtime(), mutableStateOf(null), mutableStateOf(0), note, mutableStateOf(Transcript(text, 0.8, "stub")),
                mutableStateOf("s"), mutableStateOf(false), variation, done, mutableStateOf(Job()),
            )
        }
        return listOf(done.value, note.value, variation.value, attempts().filter { it.id !in before }.map { it.skill to it.correct }.toSet())
    }

    @Test
    fun scenarioCheckMatchesLocallyElseTakesTheTeachersVerdict() {
        server()
        val both = setOf("context" to true, "speaking" to true)
        assertEquals(listOf(true, "ردّك يحقّق المطلوب.", "", both), check("בוקר טוב"))
        assertTrue(turns().isEmpty())
        assertEquals(listOf(true, reply.explanation, reply.hebrew, both), check("בוקר טוב לכולם"))
        assertEquals(Turn("בוקר טוב לכולם", "general", "scenario", null, "meet-neighbor", 0), turns().single())
        turn = { ok(reply.copy(evaluation = "revise")) }
        assertEquals(listOf(false, reply.explanation, "", setOf("context" to false)), check("ערב טוב"))
        turn = { MockResponse().setResponseCode(500) }
        assertEquals(listOf(false, "المراجعة المتصلة غير متاحة. راجع المثال أو جرّب صياغة أخرى.", "", setOf("context" to null)), check("ערב טוב"))
    }

    @Test
    fun teacherFailuresShowTheirStatusAndKeepTheDraft() {
        server()
        val (messages, typed, status) = Triple(mutableStateListOf<Conversation>(), mutableStateOf("שלום"), mutableStateOf(""))
        val job = mutableStateOf<Job?>(null)
        fun send(code: Int): String {
            turn = { if (code == 200) ok(reply) else MockResponse().setResponseCode(code) }
            job.value = Job()
            runBlocking { teacherSendRequest(messages, repository, "שלום", mutableStateOf("work"), mutableStateOf("guided"), typed, status, job) }
            assertNull(job.value)
            return status.value
        }
        assertEquals(
            listOf("انتهت صلاحية الربط. راجع إعدادات الجهاز.", "الطلبات كثيرة الآن. انتظر قليلًا ثم أعد الإرسال.", "المعلّم غير متاح الآن. رسالتك جاهزة لإعادة المحاولة."),
            listOf(401, 429, 503).map(::send),
        )
        assertEquals("שלום" to 0, typed.value to messages.size)
        send(200)
        send(200)
        assertEquals("" to listOf(Conversation("שלום", reply), Conversation("שלום", reply)), typed.value to messages.toList())
        assertEquals(listOf(Turn("שלום", "work", "guided"), Turn("שלום", "work", "guided", "s-1")), turns().takeLast(2))
    }

    @Test
    fun aSpeechAttemptThatCannotBeStoredLeavesNoVerdict() {
        attempts()
        SQLiteDatabase.openDatabase(app.getDatabasePath("ivrit.db").path, null, 0)
            .use { it.execSQL("CREATE TRIGGER full BEFORE INSERT ON attempts BEGIN SELECT RAISE(ABORT, 'full'); END") }
        val (done, failed, saving) = Triple(mutableStateOf<Boolean?>(null), mutableStateOf(false), mutableStateOf(true))
        val line = SayLine("shalom", "shalom", "שָׁלוֹם", "", "")
        runBlocking { saveSpeechAttempt(repository, pack(), line, true, Transcript("שלום", null, "stub"), mutableStateOf("s"), done, failed, saving) }
        assertEquals(listOf(null, true, false), listOf(done.value, failed.value, saving.value))
    }

    @Test
    fun sayUsesServerSpeechElseTheDeviceVoice() {
        server()
        val audio = Audio(app, repository)
        runBlocking {
            assertTrue(audio.say("שלום", "he"))
            audio.stop()
            assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
            voice = { MockResponse().setResponseCode(500) }
            val said = async { audio.say("תודה", "he") }
            while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) delay(10)
            Device.voiceReady()
            assertTrue(said.await())
        }
        assertEquals(2, heard.count { it.path == "/api/v1/speech/synthesize" })
        assertEquals("תודה", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
