package net.peldavio.ivrit

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Pairing and deleting the account.
@RunWith(AndroidJUnit4::class)
class AccountTest : Harness() {
    private fun attempt(id: String) = Attempt(id, "s", "shalom", "gl-2", 1, "2026-01-01T00:00:00Z", "meaning", "choice", true)

    private fun pairWith(code: String) {
        compose.onNodeWithTag("pair-code").performTextReplacement(code)
        tap("اربط الجهاز")
    }

    @Test
    fun pairingInSettingsTakesAGoodCodeAndShowsThe401MessageForAUsedOne() {
        serve { if (it.path == "/api/v1/devices/pair" && "good-code-001" !in it.body.readUtf8()) MockResponse().setResponseCode(401) else null }
        launch()
        tap("الإعدادات")
        compose.onNodeWithTag("server-url").performTextReplacement(base)
        pairWith("used-code-001")
        see("رمز الاقتران منتهي أو مستخدَم")
        assertFalse(repository.linked.value)
        pairWith("good-code-001")
        see("تم ربط الجهاز.")
        see("الجهاز مقترن بالخادم")
        assertEquals(Capabilities(true, true, true), repository.capability.value)
        tap("التحدّث")
        see("احكِ بالعبرية")
    }

    @Test
    fun pairTakesHttpsOrDebugLoopbackHttpWithoutUserPathQueryOrFragment() {
        serve()
        val loopback = "127.0.0.1:${server.port}"
        for (address in listOf("http://example.com", "ftp://$loopback", "$base/api", "$base?a=1", "$base#a", "http://u@$loopback", "https://")) {
            assertThrows(address, IllegalArgumentException::class.java) { runBlocking { repository.pair(address, "pairing-code-1") } }
        }
        assertEquals(0, server.requestCount)
        // https passes the rule: nothing listens on port 1, so the connection fails.
        val refused = assertThrows(IOException::class.java) { runBlocking { repository.pair("https://localhost:1", "pairing-code-1") } }
        assertFalse(refused is ServerError)
        runBlocking { repository.pair(" $base/ ", "pairing-code-1") }
        assertTrue(repository.linked.value)
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.pair(base, "pairing-code-2") } }
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServerThenOnTheDevice() {
        var deleted = false
        serve { r ->
            if (r.method == "DELETE" && r.path == "/api/v1/profile" && r.getHeader("Authorization") == "Bearer token-1") MockResponse().also { deleted = true } else null
        }
        launch()
        pair()
        runBlocking { repository.add(attempt("a")) }
        tap("الإعدادات")
        tap("حذف الحساب والمزامنة")
        compose.onNodeWithText("حذف").performClick()
        see("أهلًا بك")
        assertTrue(deleted)
        assertFalse(repository.linked.value)
        assertTrue(attempts().isEmpty())
    }

    @Test
    fun deleteProfileKeepsLocalDataWhenUnpairedOrRefusedByTheServer() {
        serve { if (it.method == "DELETE") MockResponse().setResponseCode(500) else null }
        repository.save(Preferences(minutes = 15))
        runBlocking { repository.add(attempt("a")) }
        fun refused() = assertThrows(ServerError::class.java) { runBlocking { repository.deleteProfile(remote = true) } }.status
        // Not paired: no credentials to send. Paired: the server answers 500.
        assertEquals(401, refused())
        pair()
        assertEquals(500, refused())
        assertEquals(listOf("a"), attempts().map { it.id })
        assertEquals(15, repository.preferences.value.minutes)
        assertTrue(repository.linked.value && repository.onboarded.value)
    }
}
