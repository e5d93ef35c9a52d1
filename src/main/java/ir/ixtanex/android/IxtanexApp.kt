package ir.ixtanex.android

import android.app.Application
import androidx.work.Configuration

/**
 * The application: starts WorkManager on demand, at its first use (PollingWorker.schedule, logout),
 * with the default configuration, since no manifest merger brings in its startup provider.
 */
class IxtanexApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
