/*
 * Keeps the learner's study state on the device and exchanges it with a paired server. Preferences
 * and the onboarding flag live in shared preferences, and the server address and token come from
 * DeviceSecret. Attempts are stored as JSON rows in a Room database, and sync pushes the pending
 * rows and acknowledges them. Content packs come from a cached file or the bundled asset, and a
 * newer pack can replace them after a checked download. The public MutableStateFlows carry this
 * state to callers. save, add and pair end by calling schedule, which queues background sync work
 * only once the device is linked.
 */
package net.peldavio.ivrit

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class Repository(private val context: Context) {
    private val options = context.getSharedPreferences("study", Context.MODE_PRIVATE)
    private val secret = DeviceSecret(context)
    private val database = Room.databaseBuilder(context, LearningDatabase::class.java, "ivrit.db").build()
    private val dao = database.learning()
    /**
     * Serializes pair, sync and deleteProfile, so a sync never runs while credentials are being
     * replaced or cleared.
     */
    private val loginLock = Mutex()
    /**
     * Keeps concurrent refreshPack calls from writing the same pack files at the same time.
     */
    private val packLock = Mutex()
    val preferences = MutableStateFlow(readPreferences())
    val onboarded = MutableStateFlow(options.getBoolean("onboarded", false))
    /**
     * Linked at startup exactly when DeviceSecret already holds a token.
     */
    val linked = MutableStateFlow(secret.token() != null)
    val capability = MutableStateFlow(Capabilities())
    val pack = MutableStateFlow<Pack?>(null)
    /**
     * Each database emission decodes every row body, so one body that fails to decode makes the
     * flow throw.
     */
    val attempts = dao.observe().map { rows -> rows.map { json.decodeFromString<Attempt>(it.body) } }

    /**
     * Any failure to decode the stored string yields default Preferences instead of an exception.
     */
    private fun readPreferences(): Preferences {
        return runCatching { json.decodeFromString<Preferences>(options.getString("preferences", "").orEmpty()) }
            .getOrDefault(Preferences())
    }

    fun save(value: Preferences) {
        preferences.value = value
        onboarded.value = true
        // apply writes both keys in one edit in the background, after the in-memory flows have
        // already changed.
        options.edit().putString("preferences", json.encodeToString(value)).putBoolean("onboarded", true).apply()
        schedule()
    }

    /**
     * Runs only while no pack is loaded. The cached file wins only if its version is at least the
     * embedded one: cached 3 against embedded 5 picks the embedded pack. An unreadable cache
     * counts as absent, while a failure to read the asset throws.
     */
    suspend fun loadPack() = withContext(Dispatchers.IO) {
        if (pack.value != null) return@withContext
        val cached = File(context.filesDir, "packs/current.json")
        val fromDisk = runCatching { json.decodeFromString<Pack>(cached.readText()) }.getOrNull()
        val embedded = context.assets.open("core.json").bufferedReader().use { json.decodeFromString<Pack>(it.readText()) }
        pack.value = if (fromDisk != null && fromDisk.version >= embedded.version) fromDisk else embedded
    }

    /**
     * Returns a clip only when the current pack lists the id and the file exists under that pack's
     * version folder, for example packs/4/audio/greet-1.mp3 for version 4.
     */
    fun cachedAudio(id: String): File? = if (pack.value?.audio?.containsKey(id) != true) null
        else File(context.filesDir, "packs/${pack.value?.version}/audio/$id.mp3").takeIf { it.isFile }

    /**
     * Returns false when the server manifest is not newer, and true once the new pack is
     * installed. Every check uses require, which throws and stops the refresh before the pack flow
     * changes.
     */
    suspend fun refreshPack(): Boolean = packLock.withLock {
        val base = secret.base() ?: throw IOException("Server not linked")
        val manifest = json.decodeFromString<PackManifest>(Http.request(base, "/api/v1/packs/core").decodeToString())
        // With no pack loaded the comparison uses 0. A loaded version 7 against manifest version 7
        // returns false.
        if (manifest.version <= (pack.value?.version ?: 0)) return@withLock false
        require(manifest.size in 1..2_000_000 && manifest.audio.size <= 6_000)
        val bytes = Http.request(base, "/api/v1/packs/core/content", size = manifest.size)
        // Both the byte length and the lowercase hex SHA-256 must match the manifest before the
        // content is parsed.
        require(bytes.size == manifest.size && bytes.sha256() == manifest.sha256)
        val parsed = json.decodeFromString<Pack>(bytes.decodeToString())
        require(parsed.version == manifest.version && parsed.audio == manifest.audio)
        withContext(Dispatchers.IO) {
            val root = File(context.filesDir, "packs")
            val audio = File(root, "${parsed.version}/audio").also(File::mkdirs)
            parsed.audio.forEach { (id, info) ->
                require(Regex("[a-z0-9][a-z0-9-]{0,79}").matches(id) && info.size in 1..1_000_000)
                val file = File(audio, "$id.mp3")
                // A missing file has length 0, and a valid size is at least 1, so the length test
                // fails first and readBytes never runs on an absent clip. Clips already on disk
                // with a matching hash are reused.
                if (file.length() != info.size.toLong() || file.readBytes().sha256() != info.sha256) {
                    val clip = Http.request(base, "/api/v1/packs/core/audio/$id.mp3", size = info.size)
                    require(clip.size == info.size && clip.sha256() == info.sha256)
                    file.atomicWrite(clip)
                }
            }
            // current.json is written last, so loadPack picks up the new version only after all
            // its clips are in place.
            File(root, "current.json").atomicWrite(bytes)
        }
        pack.value = parsed
        true
    }

    /**
     * Writes to a sibling .part file and then moves it over the target with ATOMIC_MOVE, so
     * readers see either the old file or the complete new one. Files.move throws if the file
     * system cannot move atomically.
     */
    private fun File.atomicWrite(data: ByteArray) {
        val temp = File(parentFile, "$name.part")
        temp.writeBytes(data)
        Files.move(
            temp.toPath(),
            toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * Produces 64 lowercase hex characters. %02x turns a negative byte into two digits, such as ff
     * for -1.
     */
    private fun ByteArray.sha256() = MessageDigest.getInstance("SHA-256").digest(this)
        .joinToString("") { "%02x".format(it) }

    suspend fun add(attempt: Attempt) {
        // New local attempts are stored with the synced flag set to false, so dao.pending can
        // return them for the next push.
        dao.add(AttemptRow(attempt.id, json.encodeToString(attempt), false))
        schedule()
    }

    suspend fun pair(address: String, code: String) = loginLock.withLock {
        // Throws IllegalStateException if the device is already linked.
        check(!linked.value)
        val url = address.trim().trimEnd('/')
        val parsed = Uri.parse(url)
        // Accepts https, or plain http to loopback or emulator hosts only in debug builds. The
        // address must have a host and no user info, query, fragment or path. Trailing slashes are
        // trimmed first, so an address that ends in / still passes.
        require(
            (parsed.scheme == "https" || (BuildConfig.DEBUG && parsed.scheme == "http" &&
                parsed.host in listOf("127.0.0.1", "10.0.2.2", "localhost"))) &&
                !parsed.host.isNullOrBlank() && parsed.userInfo == null && parsed.fragment == null &&
                parsed.query == null && parsed.path.isNullOrEmpty(),
        )
        val payload = json.encodeToString(PairRequest(code.trim(), preferences.value)).toRequestBody(Http.jsonMime)
        val session = json.decodeFromString<DeviceSession>(
            Http.request(url, "/api/v1/devices/pair", method = "POST", body = payload).decodeToString(),
        )
        // When the session belongs to a different learner, one transaction resets the cursor to a
        // default SyncCursor and calls requeue before the new session is saved.
        if (secret.learner() != session.learnerId) {
            database.withTransaction {
                dao.writeCursor(SyncCursor())
                dao.requeue()
            }
        }
        secret.save(url, session)
        // linked is set only after the secret is saved, so the schedule call that follows actually
        // queues work.
        linked.value = true
        schedule()
    }

    suspend fun refreshCapabilities() {
        // Without a base address the capabilities go back to defaults. A request or decode error
        // propagates and keeps the previous value.
        capability.value = secret.base()?.let { base ->
            json.decodeFromString<Capabilities>(Http.request(base, "/api/v1/capabilities").decodeToString())
        } ?: Capabilities()
    }

    suspend fun sync() = loginLock.withLock {
        // Returns quietly when the device is not paired, and the profile PUT always goes out
        // before the attempt rounds.
        val base = secret.base() ?: return@withLock
        val token = secret.token() ?: return@withLock
        val body = json.encodeToString(preferences.value).toRequestBody(Http.jsonMime)
        Http.request(base, "/api/v1/profile", token, "PUT", body)
        // Push pending attempts and pull cursor pages, at most 20 rounds, until the
        // server reports no more pages and fewer than 100 rows were pending.
        repeat(20) {
            val pending = dao.pending()
            val cursor = dao.cursor() ?: 0L
            val request = SyncRequest(cursor, pending.map { json.decodeFromString<Attempt>(it.body) })
            val payload = json.encodeToString(request).toRequestBody(Http.jsonMime)
            val page = json.decodeFromString<SyncPage>(
                Http.request(base, "/api/v1/attempts/sync", token, "POST", payload).decodeToString(),
            )
            // The cursor never moves back, and must advance while more pages remain.
            require(page.cursor >= cursor && (!page.more || page.cursor > cursor))
            // Import, acknowledgement and cursor update commit together, so the cursor never
            // advances past rows that were not stored.
            database.withTransaction {
                dao.importRows(page.attempts.map { AttemptRow(it.id, json.encodeToString(it), true) })
                if (page.acknowledged.isNotEmpty()) dao.acknowledge(page.acknowledged)
                dao.writeCursor(SyncCursor(cursor = page.cursor))
            }
            // Exactly 100 pending rows force another round even when more is false.
            if (!page.more && pending.size < 100) return@withLock
        }
    }

    private fun schedule() {
        if (!linked.value) return
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val manager = WorkManager.getInstance(context)
        // KEEP leaves an already queued job unchanged, so repeated calls never stack duplicate
        // work.
        manager.enqueueUniqueWork(
            "progress-sync",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ProgressSync>().setConstraints(network).build(),
        )
        manager.enqueueUniquePeriodicWork(
            "periodic-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ProgressSync>(15, TimeUnit.MINUTES).setConstraints(network).build(),
        )
    }

    suspend fun deleteProfile(remote: Boolean) = loginLock.withLock {
        // The remote delete runs first, so if it fails nothing local is cleared.
        if (remote) {
            val base = secret.base() ?: throw ServerError(401)
            val token = secret.token() ?: throw ServerError(401)
            Http.request(base, "/api/v1/profile", token, "DELETE")
        }
        WorkManager.getInstance(context).cancelUniqueWork("progress-sync")
        WorkManager.getInstance(context).cancelUniqueWork("periodic-sync")
        // Clears the tables before the secret and preferences, then resets every flow except pack
        // and attempts to its default.
        withContext(Dispatchers.IO) { database.clearAllTables() }
        secret.clear()
        options.edit().clear().apply()
        linked.value = false
        capability.value = Capabilities()
        preferences.value = Preferences()
        onboarded.value = false
    }

    suspend fun teacher(input: Turn): TeacherReply {
        // auth throws ServerError(401) before sync when the device is unpaired. Otherwise pending
        // attempts are pushed before the turn request is sent.
        val (base, token) = auth()
        sync()
        val body = json.encodeToString(input).toRequestBody(Http.jsonMime)
        return json.decodeFromString(Http.request(base, "/api/v1/teacher/turn", token, "POST", body).decodeToString())
    }

    suspend fun transcribe(wav: ByteArray, language: String): Transcript {
        val (base, token) = auth()
        // The recording is sent as the multipart field audio, and the language is URL-encoded into
        // the query.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", "attempt.wav", wav.toRequestBody("audio/wav".toMediaType())).build()
        return json.decodeFromString(Http.request(
            base, "/api/v1/speech/transcribe?language=${Uri.encode(language)}", token, "POST", body,
        ).decodeToString())
    }

    suspend fun synthesize(text: String, language: String): ByteArray {
        val (base, token) = auth()
        val body = json.encodeToString(SpeechRequest(text, language)).toRequestBody(Http.jsonMime)
        return Http.request(base, "/api/v1/speech/synthesize", token, "POST", body, 5_000_000)
    }

    /**
     * Throws ServerError(401) when either the base address or the token is missing.
     */
    private fun auth(): Pair<String, String> {
        val base = secret.base() ?: throw ServerError(401)
        val token = secret.token() ?: throw ServerError(401)
        return base to token
    }

    private suspend inline fun <reified T> get(base: String, route: String): T =
        json.decodeFromString(Http.request(base, route).decodeToString())

    private suspend inline fun <reified P, reified T> post(base: String, route: String, body: P, token: String? = null): T {
        val payload = json.encodeToString(body).toRequestBody(Http.jsonMime)
        return json.decodeFromString(Http.request(base, route, token, "POST", payload).decodeToString())
    }

}
