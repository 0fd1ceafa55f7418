/*
 * Runs a background refresh for the widget. It loads the six-hour glucose dashboard, stores it and
 * may evaluate notifications, then clears the refreshing flag and redraws every widget. The
 * companion schedules the worker as a unique 15-minute periodic job or as a unique one-off job,
 * and both need a connected network.
 */
package ru.melraren.diaone.widget

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import ru.melraren.diaone.data.DashboardPeriod
import ru.melraren.diaone.data.DiaOneApi
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.GlucoseNotificationManager
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.SessionExpiredException
import ru.melraren.diaone.data.ThemePreferenceStore

internal class DiaOneWidgetWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {

    override suspend fun doWork(): Result {
        val store = DiaOneWidgetStore(applicationContext)
        val repository = DiaOneRepository(
            DiaOneApi(),
            SecureTokenStore(applicationContext),
        )

        // With no saved session there is nothing to fetch, so the job reports success rather than
        // retry. It resets the flag and redraws here because this path skips the finally block
        // below.
        if (repository.savedSession() == null) {
            store.isRefreshing = false
            DiaOneWidgetProvider.updateAll(applicationContext)
            return Result.success()
        }

        return try {
            val dashboard = repository.loadGlucoseDashboard(DashboardPeriod.SIX_HOURS)
            store.save(dashboard)

            // Notifications are checked only after the save, so a notification failure still
            // leaves fresh widget data but sends the job to retry.
            val settings = ThemePreferenceStore(applicationContext).loadSettings()
            if (settings.notificationsEnabled) {
                GlucoseNotificationManager(applicationContext)
                    .evaluate(dashboard.snapshot, settings)
            }

            Result.success()
        } catch (_: SessionExpiredException) {
            // Retrying cannot help without a new login.
            Result.success()
        } catch (_: Exception) {
            // Any other failure asks WorkManager to run the job again after its backoff.
            Result.retry()
        } finally {
            // Runs on success, on an expired session and on retry, so the widget leaves the
            // refreshing state however the job ends.
            store.isRefreshing = false
            DiaOneWidgetProvider.updateAll(applicationContext)
        }
    }

    companion object {
        private const val PERIODIC_WORK = "dia_one_widget_periodic"
        private const val IMMEDIATE_WORK = "dia_one_widget_immediate"

        private val networkConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun configurePeriodic(context: Context, enabled: Boolean) {
            val workManager = WorkManager.getInstance(context)
            if (!enabled) {
                workManager.cancelUniqueWork(PERIODIC_WORK)
                return
            }

            // UPDATE applies this request to an already scheduled periodic job instead of starting
            // a new schedule; 15 minutes is WorkManager's smallest allowed period.
            workManager.enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<DiaOneWidgetWorker>(
                    15L,
                    TimeUnit.MINUTES,
                )
                    .setConstraints(networkConstraints)
                    .build(),
            )
        }

        /**
         * REPLACE cancels a pending or running immediate job of the same name before enqueuing
         * this one.
         */
        fun enqueueImmediate(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<DiaOneWidgetWorker>()
                    .setConstraints(networkConstraints)
                    .build(),
            )
        }
    }
}
