/*
 * Before each test the harness sets up Device and installs a WorkManager whose executor runs work
 * synchronously. After each test it closes any launched activity, shuts the mock server down and
 * tears Device down. A test starts MainActivity with launch. It may answer routes with serve and
 * then call pair against that server. It drives the screen with see, tap and absent, which all
 * match text as substrings.
 */
package net.peldavio.ivrit

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import net.peldavio.ivrit.host.Device
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

// Shared by the tests: the device stand-ins, a test WorkManager, the app started as MainActivity
// and a few steps a learner takes on screen.
@Config(qualifiers = "w400dp-h800dp")
abstract class Harness {
    /**
     * The rule starts no activity of its own; compose only finds nodes once launch has started
     * MainActivity through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: IvritApplication get() = ApplicationProvider.getApplicationContext()
    val repository: Repository get() = app.repository
    /**
     * Set by launch so that close can shut the activity; it stays null in tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    val server = MockWebServer()
    val base: String get() = "http://127.0.0.1:${server.port}"

    @Before
    fun device() {
        Device.setUp(app)
        // With SynchronousExecutor, work enqueued during a test runs on the calling thread, so its
        // effects are visible as soon as the enqueueing call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun close() {
        scenario?.close()
        server.shutdown()
        Device.tearDown()
    }

    // Starts the app; a learner already set up studies both tracks.
    fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        // Preferences are saved before the activity starts so that it opens already set up. With
        // onboarded false nothing is written, and a test may save its own preferences first.
        if (onboarded) repository.save(Preferences(tracks = listOf("general", "work")))
        // The empty substring matches every text node, so launch returns only once the activity
        // shows some text.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; see("") }
    }

    // Serves the routes a test answers; pairing answers learner-1 with all capabilities, the rest 404.
    fun serve(routes: (RecordedRequest) -> MockResponse? = { null }) {
        server.dispatcher = object : Dispatcher() {
            // The test's routes are asked first, so a route that returns a response overrides the
            // pairing and capabilities defaults.
            override fun dispatch(request: RecordedRequest) = routes(request) ?: when (request.path) {
                "/api/v1/devices/pair" -> ok(DeviceSession("learner-1", "token-1"))
                "/api/v1/capabilities" -> ok(Capabilities(teacher = true, transcription = true, speech = true))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * This needs serve running with the pairing and capabilities routes. It blocks until the
     * device is paired with pairing-code-1 and capabilities are refreshed.
     */
    fun pair() = runBlocking {
        repository.pair(base, "pairing-code-1")
        repository.refreshCapabilities()
    }

    /**
     * T is reified so that encodeToString can find the serializer for the body's type through the
     * app's json instance.
     */
    inline fun <reified T> ok(body: T): MockResponse = MockResponse().setBody(json.encodeToString(body))

    /**
     * The !! throws if loadPack leaves the pack null.
     */
    fun pack(): Pack = runBlocking { repository.loadPack(); repository.pack.value!! }

    /**
     * waitUntil throws once the timeout passes without a node whose text contains the given text.
     */
    fun see(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * This checks once without waiting, so a text that appears later still counts as absent here.
     */
    fun absent(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    fun tap(text: String) {
        see(text)
        // When several nodes contain the text, the first one found is clicked.
        val node = compose.onAllNodes(hasText(text, substring = true))[0]
        // The bottom bar lies outside the screen's scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * This returns the current value of the attempts flow rather than waiting for a change.
     */
    fun attempts(): List<Attempt> = runBlocking { repository.attempts.first() }
}
