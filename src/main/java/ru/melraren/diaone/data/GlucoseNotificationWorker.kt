/*
 * Periodic background check: each run builds a repository from a new API client and token store,
 * loads the current reading and passes it with the stored device settings to the notification
 * manager. configure starts or cancels the one periodic job, every 15 minutes and only with a
 * network connection. The run returns success when there is no session, and retry on any other
 * error.
 */
package ru.melraren.diaone.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Reads the current glucose in the background and alerts below or above the stored thresholds.
 */
class GlucoseNotificationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = try {
        // Everything is built anew each run, so the worker shares no objects with the running app.
        val snapshot = DiaOneRepository(DiaOneApi(), SecureTokenStore(applicationContext)).loadCurrentGlucose()
        GlucoseNotificationManager(applicationContext)
            .evaluate(snapshot, ThemePreferenceStore(applicationContext).loadSettings())
        Result.success()
    } catch (_: SessionExpiredException) {
        // Retrying cannot help without a new sign-in.
        Result.success()
    } catch (_: Exception) {
        // WorkManager runs the work again later with its backoff.
        Result.retry()
    }

    companion object {
        private const val WORK_NAME = "dia_one_glucose_alerts"

        /**
         * KEEP leaves a running schedule alone, so repeated calls keep one periodic work.
         */
        fun configure(context: Context, enabled: Boolean) {
            val workManager = WorkManager.getInstance(context)
            if (!enabled) {
                // Disabling cancels the unique work by name, whatever request started it.
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<GlucoseNotificationWorker>(15L, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
