package net.peldavio.ivrit

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the app's one [Repository] and configures WorkManager on demand.
 */
class IvritApplication : Application(), Configuration.Provider {
    val repository by lazy { Repository(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
