/*
 * Checks whether location is usable, meaning location services are on and fine-location permission
 * is granted. It publishes the result to LiveState, enqueues an event only when the result
 * changes, and repeats a throttled notification while it stays off. When the user is logged out it
 * only cancels that notification. The last state is kept in prefs and the last notify time in
 * memory.
 */
package br.com.calvenex.rota.location

import android.content.Context
import br.com.calvenex.rota.App
import br.com.calvenex.rota.admin.DeviceOwner
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.notify.Notifs
import org.json.JSONObject

object LocationWatch {
    @Volatile private var lastNotifyAt = 0L

    @Synchronized
    fun check(ctx: Context) {
        val appCtx = ctx.applicationContext
        if (!App.prefs.loggedIn) { Notifs.cancel(appCtx, Notifs.ID_LOC); return }

        // Device Owner: força o GPS ligado.
        if (!DeviceInfo.locationEnabled(appCtx) && DeviceInfo.isDeviceOwner(appCtx)) {
            DeviceOwner.forceLocationOn(appCtx)
        }

        // Read again after the forced-on attempt, so a successful switch counts as on in this same
        // call.
        val locationEnabled = DeviceInfo.locationEnabled(appCtx)
        val hasFineLocation = DeviceInfo.hasFineLocation(appCtx)
        val on = locationEnabled && hasFineLocation
        LiveState.locationOn.value = on

        // The stored flag lets events fire only on a change, even across restarts; a missing
        // permission is reported as the reason even when GPS is also off.
        if (on != App.prefs.locationWasOn) {
            App.prefs.locationWasOn = on
            if (on) Events.enqueue("localizacao_ligada")
            else Events.enqueue("localizacao_desligada", JSONObject()
                .put("motivo", if (!hasFineLocation) "permissao_retirada" else "gps_desligado"))
        }

        if (on) {
            Notifs.cancel(appCtx, Notifs.ID_LOC)
            lastNotifyAt = 0L
        } else {
            val now = System.currentTimeMillis()
            // lastNotifyAt is reset to 0 when location returns, so the first off-check notifies at
            // once; a check 90 s after the last notice is skipped and one at 120000 ms or more
            // notifies again.
            if (now - lastNotifyAt >= 2 * 60 * 1000L) {
                lastNotifyAt = now
                Notifs.locationOff(appCtx, if (!hasFineLocation)
                    "O Prime Rota está sem permissão de localização."
                else "A localização do celular está desligada.")
            }
        }
    }
}
