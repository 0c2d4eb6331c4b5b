package br.com.calvenex.rota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.sync.SyncWorker
import br.com.calvenex.rota.util.AppLog

/**
 * Com login ativo: dispara um sync e, se houver pendências para hoje,
 * religa o serviço de localização.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falhas são apenas registradas no log.
        runCatching {
            // runCatching is inline, so this return exits onReceive itself.
            if (!App.prefs.loggedIn) return
            SyncWorker.syncSoon(context)
            if (Repo.hasPendingToday()) {
                // Restarts location only when there is pending work for today.
                LocationService.start(context, true)
            }
        }.onFailure {
            AppLog.e("BootReceiver (${intent.action}) falhou", it)
        }
    }
}
