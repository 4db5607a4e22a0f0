/*
 * Tests progress sync against an in-process server that start() sets up. The server handles
 * pairing, the profile and attempt sync, and records every sync request in requests. It answers
 * each one from the pages the test queued. Each test runs sync directly, from the Settings button
 * or through the queued worker, then checks the recorded cursors and pushed ids. The learner id
 * and profile answer are mutable so a test can change what the server returns partway through.
 */
package net.peldavio.ivrit

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import net.peldavio.ivrit.host.KeyStoreStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Sync: the button in Settings, the background worker and the rules of the sync loop.
@RunWith(AndroidJUnit4::class)
class SyncTest : Harness() {
    /**
     * Pages are served in order, one per sync request; when none is left, the server echoes the
     * request's cursor with more set to false and nothing new.
     */
    private val pages = LinkedBlockingDeque<SyncPage>()
    private val requests = CopyOnWriteArrayList<SyncRequest>()
    @Volatile private var profile = MockResponse()
    /**
     * Pairing returns this as the learner id, so changing it makes the next pairing come from
     * another learner.
     */
    @Volatile private var learner = "learner-1"

    private fun attempt(id: String) = Attempt(id, "s", "shalom", "gl-2", 1, "2026-01-01T00:00:00Z", "meaning", "choice", true)

    /**
     * These are the ids sent in the latest sync request; last() throws if no request has been made
     * yet.
     */
    private fun pushed() = requests.last().attempts.map { it.id }

    // The server: the learner's routes need the token; every pushed attempt is acknowledged; a page
    // queued by the test answers, else nothing new.
    private fun start() = serve { r ->
        val signed = r.getHeader("Authorization") == "Bearer token-1"
        when (r.path) {
            "/api/v1/devices/pair" -> ok(DeviceSession(learner, "token-1"))
            "/api/v1/profile" -> if (signed) profile else MockResponse().setResponseCode(401)
            "/api/v1/attempts/sync" -> if (!signed) MockResponse().setResponseCode(401) else {
                // The request is recorded before a page is chosen, so it is kept even when the
                // client later rejects that page.
                val request = json.decodeFromString<SyncRequest>(r.body.readUtf8()).also { requests += it }
                val page = pages.pollFirst() ?: SyncPage(request.cursor, false, emptyList(), emptyList())
                // Whatever acknowledged list the queued page had is replaced by exactly the ids
                // this request pushed.
                ok(page.copy(acknowledged = request.attempts.map { it.id }))
            }
            else -> null
        }
    }

    /**
     * An exception from Repository.sync propagates out of runBlocking, which the assertThrows
     * checks rely on.
     */
    private fun sync(with: Repository = repository) = runBlocking { with.sync() }

    @Test
    fun syncInSettingsPushesAttemptsFromBeforeAndAfterPairingAndPullsAnotherDevicesOnes() {
        start()
        // This page is queued before launch, so the first sync pulls one attempt: two local ones
        // plus this one make the 3 answers checked at the end.
        pages += SyncPage(9, false, emptyList(), listOf(attempt("other-device")))
        launch()
        runBlocking { repository.add(attempt("before")) }
        pair()
        runBlocking { repository.add(attempt("after")) }
        tap("الإعدادات")
        see("الجهاز مقترن بالخادم") // the unpaired view also mentions syncing
        tap("مزامنة التقدّم")
        see("اكتملت المزامنة.")
        assertEquals(setOf("before", "after"), pushed().toSet())
        compose.onNodeWithText("التقدّم").performClick()
        see("3 إجابة مُقيّمة")
    }

    @Test
    fun anAnswerOncePairedQueuesProgressSyncWhoseRunSyncs() {
        start()
        launch()
        pair()
        runQueuedSync() // the one pairing queued
        tap("أول حروف وأول كلمات")
        tap("ابدأ التمارين")
        compose.onNodeWithText("ב").performClick()
        tap("تحقّق")
        see("إجابة صحيحة")
        runQueuedSync()
        assertEquals(listOf("gl-1"), requests.last().attempts.map { it.exerciseId })
    }

    private fun runQueuedSync() {
        val work = WorkManager.getInstance(app)
        // single() fails unless exactly one progress-sync run is enqueued.
        val id = work.getWorkInfosForUniqueWork("progress-sync").get().single { it.state == WorkInfo.State.ENQUEUED }.id
        // The test driver starts the work only once its constraints are marked as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        compose.waitUntil(5_000) { work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun syncFollowsMorePagesAndFullPushesAndItsCursorNeverMovesBack() {
        start()
        pair()
        runBlocking { repeat(101) { repository.add(attempt("a$it")) } }
        pages += SyncPage(3, false, emptyList(), listOf(attempt("b")))
        pages += SyncPage(7, true, emptyList(), listOf(attempt("c")))
        sync()
        // A second round for the 101st pending attempt, a third for the page marked more.
        assertEquals(listOf(0L, 3L, 7L), requests.map { it.cursor })
        // Request 1 at cursor 0 pushes 100 and gets page 3; one attempt is still pending, so
        // request 2 at 3 pushes it and gets page 7 marked more; request 3 at 7 pushes none and
        // gets the default page, which ends the loop.
        assertEquals(listOf(100, 1, 0), requests.map { it.attempts.size })
        // A page going back, or claiming more without moving on, fails and stores nothing.
        pages += SyncPage(6, false, emptyList(), listOf(attempt("d")))
        pages += SyncPage(7, true, emptyList(), listOf(attempt("e")))
        // The first call sent cursor 7 and got 6; the second got 7 again with more set; each
        // failing call consumes one queued page.
        repeat(2) { assertThrows(IllegalArgumentException::class.java) { sync() } }
        sync()
        assertEquals(7L, requests.last().cursor)
        // With no page left, the server gives the default page at cursor 7; 101 pushed plus b and
        // c make 103, so neither d nor e was stored.
        assertEquals(103, attempts().size)
        assertTrue(pushed().isEmpty())
    }

    @Test
    fun pairingAsAnotherLearnerResetsTheCursorAndRequeuesEveryAttempt() {
        start()
        pair()
        runBlocking { repository.add(attempt("a")) }
        pages += SyncPage(4, false, emptyList(), emptyList())
        sync()
        // The device key is lost, so the token can no longer be read and the device pairs again.
        fun repair(): Repository {
            KeyStoreStandIn.remove()
            KeyStoreStandIn.install()
            return Repository(app).also { runBlocking { it.pair(base, "pairing-code-1") }; sync(it) }
        }
        // Same learner id: cursor 4 carries over and the acknowledged attempt is not pushed again.
        repair()
        assertEquals(4L, requests.last().cursor)
        assertTrue(pushed().isEmpty())
        learner = "learner-2"
        repair()
        // A new learner id restarts the cursor at 0 and pushes attempt a once more.
        assertEquals(0L, requests.last().cursor)
        assertEquals(listOf("a"), pushed())
    }

    @Test
    fun progressSyncRetriesRateLimitsServerAndIoErrorsAndFailsOtherClientErrors() {
        start()
        pair()
        val outcomes = mapOf(
            MockResponse() to Result.success(),
            MockResponse().setResponseCode(429) to Result.retry(),
            MockResponse().setResponseCode(500) to Result.retry(),
            MockResponse().setResponseCode(404) to Result.failure(),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) to Result.retry(),
        )
        for ((answer, result) in outcomes) {
            profile = answer
            // mapOf keeps insertion order, so the cases run as listed, each with a fresh worker;
            // DISCONNECT_AFTER_REQUEST closes the connection without an answer, giving an IO
            // error.
            assertEquals(result, runBlocking { TestListenableWorkerBuilder<ProgressSync>(app).build().doWork() })
        }
    }
}
