package net.peldavio.ivrit

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Runs `Repository.sync` in the background and maps its outcome to a work
 * result: success, retry or failure.
 */
class ProgressSync(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val repository = (applicationContext as IvritApplication).repository
        return try {
            repository.sync()
            Result.success()
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a retry
            // or failure result.
            throw cause
        } catch (cause: ServerError) {
            // Rate limiting and server errors are retried; other client errors fail permanently.
            if (cause.status == 429 || cause.status >= 500) Result.retry() else Result.failure()
        } catch (cause: IOException) {
            // I/O errors count as transient, so the work is rescheduled.
            Result.retry()
        } catch (cause: IllegalArgumentException) {
            // Treated as permanent: no retry is scheduled.
            Result.failure()
        }
    }
}
