/*
 * A version-2 copy of the bundled pack is served through the mock server. The tests check that
 * refreshPack installs it with its clips and refuses manifests, content or clips that do not
 * match. offer builds the newer pack and reads its clips from assets, then publishes its manifest.
 * The dispatcher records every path and answers from the mutable fields manifest, content and
 * clips, so a test changes those fields to change what the server returns. refused asserts the
 * exception type and that the installed pack is still version 1.
 */
package net.peldavio.ivrit

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

// Content update: the server offers a newer version of the bundled pack with its clips.
@RunWith(AndroidJUnit4::class)
class PackUpdateTest : Harness() {
    /**
     * Requests are dispatched on the server's thread while the test thread reads this list, hence
     * the concurrent list.
     */
    private val fetched = CopyOnWriteArrayList<String>()
    /**
     * Keyed by clip id; the dispatcher strips the audio path prefix and the .mp3 suffix to look a
     * clip up.
     */
    private val clips = HashMap<String, ByteArray>()
    private var content = ByteArray(0)
    private lateinit var manifest: PackManifest
    private lateinit var newer: Pack

    private fun bytes(body: ByteArray) = MockResponse().setBody(Buffer().write(body))

    private fun publish(pack: Pack) {
        content = json.encodeToString(pack).encodeToByteArray()
        // Lowercase hex with two characters per byte, e.g. byte 0x0a becomes "0a".
        val sha256 = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        // The manifest carries the pack's version, its content hash and byte size, and its audio
        // map; tests copy it to break one field at a time.
        manifest = PackManifest(pack.version, sha256, content.size, pack.audio)
    }

    @Before
    fun offer() {
        // newer differs from the loaded bundled pack only by its version.
        newer = pack().copy(version = 2)
        newer.audio.keys.forEach { clips[it] = app.assets.open("audio/$it.mp3").use { s -> s.readBytes() } }
        publish(newer)
        serve { r ->
            val path = r.path!!
            fetched += path
            when (path) {
                "/api/v1/packs/core" -> ok(manifest)
                "/api/v1/packs/core/content" -> bytes(content)
                else -> clips[path.removePrefix("/api/v1/packs/core/audio/").removeSuffix(".mp3")]?.let(::bytes)
            }
        }
        // Pairing happens here because every test calls refreshPack on a paired repository.
        pair()
    }

    private inline fun <reified E : Throwable> refused() {
        assertThrows(E::class.java) { runBlocking { repository.refreshPack() } }
        // A refused refresh must leave version 1 installed.
        assertEquals(1, repository.pack.value!!.version)
    }

    @Test
    fun searchingForContentDownloadsTheNewerPackWithItsClipsThenSaysItIsCurrent() {
        launch()
        tap("الإعدادات")
        tap("البحث عن محتوى جديد")
        see("نُزّلت حزمة جديدة.")
        see("حزمة المحتوى 2 · 6 مقطعًا صوتيًا")
        newer.audio.keys.forEach { assertNotNull(it, repository.cachedAudio(it)) }
        tap("البحث عن محتوى جديد")
        see("الحزمة المثبّتة محدثة.")
        // A fresh Repository reads the pack from storage, which shows that version 2 was persisted
        // and not only held in memory.
        val restarted = Repository(app).apply { runBlocking { loadPack() } }
        assertEquals(2, restarted.pack.value!!.version)
    }

    @Test
    fun refreshPackStopsAtTheManifestWhenItIsNotNewerOrOutOfBounds() {
        publish(pack())
        // A manifest with the installed version returns false.
        assertFalse(runBlocking { repository.refreshPack() })
        publish(newer)
        // 0..6_000 is inclusive, so the map holds 6,001 clips.
        val many = (0..6_000).associate { "clip-$it" to newer.audio.values.first() }
        for (wrong in listOf(manifest.copy(size = 0), manifest.copy(size = 2_000_001), manifest.copy(audio = many))) {
            manifest = wrong
            refused<IllegalArgumentException>()
        }
        // The manifest path has no trailing slash, so this prefix matches only content and clip
        // requests: none were made for any of the three bad manifests.
        assertTrue(fetched.none { it.startsWith("/api/v1/packs/core/") })
    }

    @Test
    fun refreshPackRejectsContentThatDoesNotMatchTheManifest() {
        val size = manifest.size
        manifest = manifest.copy(size = size - 1)
        // A manifest size one byte short of the body ends in IOException.
        refused<IOException>() // the body is longer than announced
        manifest = manifest.copy(size = size)
        // Replacing the first byte keeps the size and changes the hash.
        content = content.copyOf().also { it[0] = ' '.code.toByte() }
        refused<IllegalArgumentException>() // another hash
        publish(newer.copy(version = 3))
        // The content is a version-3 pack, with a manifest whose hash and size match it but whose
        // version says 2.
        manifest = manifest.copy(version = 2)
        refused<IllegalArgumentException>() // another version
        publish(newer)
        // The manifest's audio map lacks noise-tone while the content still lists it.
        manifest = manifest.copy(audio = newer.audio - "noise-tone")
        refused<IllegalArgumentException>() // another audio map
    }

    @Test
    fun refreshPackRejectsAWrongClipAndReusesTheClipsAlreadyInPlace() {
        // The phone-tone bytes are served under noise-tone.
        clips["noise-tone"] = clips.getValue("phone-tone") // same size, other bytes
        refused<IllegalArgumentException>()
        clips["noise-tone"] = app.assets.open("audio/noise-tone.mp3").use { it.readBytes() }
        fetched.clear()
        assertTrue(runBlocking { repository.refreshPack() })
        // After the refusal only noise-tone is fetched again; the other clips from the first
        // attempt are not downloaded twice.
        assertEquals(listOf("/api/v1/packs/core/audio/noise-tone.mp3"), fetched.filter { "/audio/" in it })
    }
}
