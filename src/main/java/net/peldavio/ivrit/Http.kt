package net.peldavio.ivrit

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The server's HTTP client: one request, its body's bytes back. A status outside 2xx throws
 * [ServerError]; cancelling the caller cancels the call.
 */
object Http {
    val jsonMime = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder().callTimeout(90, TimeUnit.SECONDS).build()

    suspend fun request(
        base: String,
        route: String,
        token: String? = null,
        method: String = "GET",
        body: RequestBody? = null,
        size: Int = 1_000_000,
    ): ByteArray = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder().url(base + route).method(method, body)
        if (token != null) request.header("Authorization", "Bearer $token")
        val call = client.newCall(request.build())
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                val bytes = runCatching { response.use { read(it, size) } }
                bytes.onSuccess { continuation.resume(it) }.onFailure { continuation.resumeWithException(it) }
            }
        })
    }

    // A body longer than size fails before it is read whole.
    private fun read(response: Response, size: Int): ByteArray {
        if (!response.isSuccessful) throw ServerError(response.code)
        val source = response.body?.source() ?: return ByteArray(0)
        if (source.request(size + 1L)) throw IOException("Response exceeds $size bytes")
        return source.buffer.readByteArray()
    }
}
