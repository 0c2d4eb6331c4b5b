/*
 * Runs a background sync under WorkManager that only starts with a connected network. Each run
 * stops early when logged out, calls LocationWatch.check, refreshes the roteiro first if it is
 * older than ten minutes, then calls syncNow. Any exception is logged and turns into a retry.
 */
package br.com.calvenex.rota.sync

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
import br.com.calvenex.rota.App
import br.com.calvenex.rota.location.LocationWatch
import br.com.calvenex.rota.util.AppLog
import java.util.concurrent.TimeUnit

/**
 * Sincronização periódica (WorkManager): a cada ~15 min, desde que a rede
 * conecte. Checa a localização, recarrega o roteiro se estiver desatualizado
 * e envia pendências.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            if (!App.prefs.loggedIn) return Result.success()   // sessão acabou: não retentar
            LocationWatch.check(applicationContext)
            // self-heal: roteiro com mais de 10 min é recarregado antes do sync.
            if (SyncManager.roteiroStale(maxAgeMs = 10 * 60_000L)) {
                SyncManager.refreshRoteiro(applicationContext)
            }
            SyncManager.syncNow(applicationContext)
            Result.success()
        } catch (e: Throwable) {
            // Catching Throwable also catches a CancellationException thrown when WorkManager
            // stops the worker, and turns it into retry as well.
            AppLog.e("SyncWorker", e)
            Result.retry()
        }
    }

    companion object {
        private val netConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * runCatching keeps a scheduling failure from escaping to the caller and returns it inside
         * a Result instead.
         */
        fun schedulePeriodic(ctx: Context) = runCatching {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(netConstraint).build()
            // KEEP leaves an already enqueued periodic job as it is, so repeated calls never reset
            // its fifteen-minute timer.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "sync-periodico", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        fun syncSoon(ctx: Context) = runCatching {
            val req = OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(netConstraint).build()
            // REPLACE cancels any still-pending "sync-agora" request and queues a new one, so a
            // burst of calls ends in one run.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "sync-agora", ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}
