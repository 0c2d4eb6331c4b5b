/*
 * Runs a foreground location service that, when it is started with fine location permission and no
 * crash-loop block, requests high-accuracy fused updates on a dedicated HandlerThread and passes
 * every delivered fix to onLocation. onLocation adapts the request interval to movement, queues
 * each point, detects arrival and departure at stops and off-route distance, enqueues events and
 * redraws the pinned notification. A one-minute coroutine loop re-issues a reset request, restarts
 * a silent one, may switch on a raw GPS fallback, syncs, and stops the service after three loops
 * with nothing pending. Shared request state is volatile or changed under the instance lock, and
 * only the current callback or fallback listener is obeyed.
 */
package br.com.calvenex.rota.location

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import br.com.calvenex.rota.App
import br.com.calvenex.rota.alarm.AlarmController
import br.com.calvenex.rota.core.ArrivalTracker
import br.com.calvenex.rota.core.Geo
import br.com.calvenex.rota.core.LatLng
import br.com.calvenex.rota.core.LocationPolicy
import br.com.calvenex.rota.core.OffRouteTracker
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.data.Status
import br.com.calvenex.rota.data.UiSignal
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.sync.SyncManager
import br.com.calvenex.rota.util.AppLog
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Serviço em primeiro plano (tipo location) que acompanha a posição do motorista durante
 * as entregas do dia: detecta chegada/saída nas paradas, desvio de rota e mantém a fila
 * de pontos e o aviso fixo atualizados.
 */
class LocationService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the whole scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the client is created on first use, when the service context is already attached.
     */
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Both trackers keep their state in memory between fixes, so a recreated service starts them
     * fresh apart from lastAlarmAt, which is restored in onCreate.
     */
    private val arrival = ArrivalTracker()
    private val offRoute = OffRouteTracker()

    /** Intervalo do pedido GPS atual (para não pedir o mesmo de novo). */
    @Volatile private var currentIntervalS = -1
    /** Intervalo que o app QUER. */
    @Volatile private var desiredIntervalS = 30
    /** Último instante em que houve movimento real (histerese do intervalo). */
    private var lastMovingAt = System.currentTimeMillis()
    /**
     * onStartCommand runs for every start request, so this flag keeps registration, the first
     * request and the loop to a single run per instance.
     */
    private var started = false

    override fun onCreate() {
        super.onCreate()
        // Carries the last alarm time across restarts; onLocation writes it back to prefs whenever
        // an alarm fires.
        offRoute.lastAlarmAt = App.prefs.lastAlarmAt
    }

    /**
     * Either becomes a tracking foreground service or, when blocked by a crash loop or missing
     * permission, briefly goes foreground, shows an open-the-app notice and stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val crashLoopBlocked = App.prefs.crashLoopBlocked
        val hasFineLocation = DeviceInfo.hasFineLocation(this)
        if (!crashLoopBlocked && hasFineLocation) {
            // A service started through startForegroundService must call startForeground first; if
            // that is refused, it stops and asks not to be recreated.
            if (!goForeground()) {
                stopSelf()
                return START_NOT_STICKY
            }
            if (!started) {
                started = true
                // Published so showForegroundText can reach this live instance.
                running = this
                LiveState.serviceRunning.value = true
                // Desligar/ligar a localização do aparelho chega como evento do provedor.
                runCatching {
                    // If registration fails, provider changes are still picked up by the
                    // LocationWatch.check the loop runs every minute.
                    ContextCompat.registerReceiver(
                        this, providerReceiver,
                        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                // Baseline that LocationPolicy.needsFallback measures from before the first fix
                // arrives.
                trackingSince = System.currentTimeMillis()
                // Starts at the moving interval, which matches lastMovingAt being initialised to
                // the creation time.
                requestUpdates(LocationPolicy.intervalS(true))
                scope.launch { loop() }
            }
            // START_STICKY lets the system recreate the service, and a recreated start goes
            // through the same checks again.
            return START_STICKY
        }
        AppLog.w("serviço não retomado (falhas seguidas=$crashLoopBlocked, " +
            "sem permissão=${!hasFineLocation})")
        // Primeiro vira foreground, só depois se encerra.
        runCatching { goForeground() }
        // Removes the tracking notification so only the open-the-app notice stays visible.
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        val texto = if (crashLoopBlocked)
            "O acompanhamento da rota parou depois de falhas seguidas. Toque para abrir o app."
        else "Falta permissão de localização para acompanhar a rota. Toque para abrir o app."
        Notifs.openApp(this, texto)
        if (!hasFineLocation) {
            // Only the missing-permission case hands off to LocationWatch; a crash-loop block just
            // waits for the user.
            runCatching { LocationWatch.check(applicationContext) }
        }
        stopSelf()
        return START_NOT_STICKY
    }

    /** true se virou foreground; uma recusa do sistema não derruba o processo. */
    private fun goForeground(): Boolean = try {
        val notification = Notifs.foreground(this, "Acompanhando as entregas de hoje.")
        // The location type is only passed from Android Q on; older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        ServiceCompat.startForeground(this, Notifs.ID_FG, notification, type)
        true
    } catch (e: Throwable) {
        AppLog.e("startForeground falhou", e)
        false
    }

    /** Pede atualizações no intervalo dado (recria a requisição só quando ele muda). */
    @Synchronized
    private fun requestUpdates(intervalS: Int) {
        desiredIntervalS = intervalS
        if (destroyed || intervalS == currentIntervalS) return
        if (!DeviceInfo.hasFineLocation(this)) {
            // -1 makes the loop see a non-positive interval and retry next minute.
            currentIntervalS = -1
            scope.launch { runCatching { LocationWatch.check(applicationContext) } }
            return
        }
        currentIntervalS = intervalS
        // The generation lets a late failure from an older request leave a newer request's
        // interval alone.
        val gen = ++requestGen
        val milis = intervalS * 1000L
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, milis)
            .setMinUpdateIntervalMillis((milis / 2).coerceAtLeast(5_000L))
            .setMinUpdateDistanceMeters(0f)
            .setWaitForAccurateLocation(true)
            .setMaxUpdateDelayMillis(milis)   // entrega em lote (economiza bateria)
            .build()
        // Só o callback corrente é aceito; o anterior é removido.
        val callback = newCallback()
        // The new callback becomes current before the old one is removed, so any late delivery to
        // the old one is rejected and removes itself.
        val prev = currentCallback
        currentCallback = callback
        requestedAt = System.currentTimeMillis()
        // A non-positive interval makes the loop call requestUpdates again on its next pass.
        val onFail = { t: Throwable ->
            AppLog.e("requestLocationUpdates falhou; nova tentativa no próximo ciclo", t)
            // Zerado, o loop refaz o pedido na próxima volta.
            if (requestGen == gen) currentIntervalS = 0
            scope.launch { runCatching { LocationWatch.check(applicationContext) } }
        }
        if (prev != null) {
            runCatching { fused.removeLocationUpdates(prev) }
                .onFailure { AppLog.w("removeLocationUpdates (antigo) falhou", it) }
        }
        try {
            // Deliveries arrive on the rota-gps looper, so onLocation runs there; synchronous
            // throws go to the catch, asynchronous ones to the failure listener.
            fused.requestLocationUpdates(req, callback, worker.looper)
                .addOnFailureListener { onFail(it) }
        } catch (e: Throwable) { onFail(e) }
    }

    private fun newCallback(): LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Callback que não é mais o corrente se remove e ignora a entrega.
            if (currentCallback !== this) {
                runCatching { fused.removeLocationUpdates(this) }
                return
            }
            // Recorded before processing; gpsWatchdog and needsFallback both measure silence from
            // it.
            lastFixAt = System.currentTimeMillis()
            // A working fused provider makes the raw GPS fallback unnecessary.
            if (gpsFallback != null) stopGpsFallback("Fused voltou a dar posição")
            result.locations.forEach {
                // Each location in a batch is isolated, so one failure does not drop the rest.
                runCatching { onLocation(it) }.onFailure { e -> AppLog.e("onLocation", e) }
            }
        }
    }

    /**
     * Only this callback is accepted; others remove themselves on delivery.
     */
    @Volatile private var currentCallback: LocationCallback? = null
    @Volatile private var destroyed = false
    @Volatile private var requestedAt = 0L
    @Volatile private var lastFixAt = 0L
    /**
     * Incremented for every new request; see the failure handler in requestUpdates.
     */
    @Volatile private var requestGen = 0
    @Volatile private var trackingSince = 0L
    /** GPS puro ligado como reserva quando o Fused fica sem posição. */
    @Volatile private var gpsFallback: LocationListener? = null

    /** Refaz o pedido com callback novo se o Fused ficar tempo demais sem posição. */
    private fun gpsWatchdog() {
        // The interval is read once so the checks and the threshold use the same value.
        val intervalo = currentIntervalS
        if (destroyed || intervalo <= 0) return
        if (!DeviceInfo.locationEnabled(this)) return
        val contadoDesde = maxOf(lastFixAt, requestedAt)
        val semFix = System.currentTimeMillis() - contadoDesde
        // Silence is measured from the later of the last fix or the last request, giving each new
        // request a full grace period. The limit is three intervals but at least 90 s: 10 s gives
        // 90 s, 60 s gives 180 s.
        if (semFix <= maxOf(intervalo * 3000L, 90_000L)) return
        AppLog.w("GPS sem posição há ${semFix / 1000}s (intervalo ${intervalo}s): refazendo o pedido com callback novo")
        // Without this reset, requestUpdates would skip the same interval as unchanged.
        synchronized(this) { currentIntervalS = -1 }       // força nova requisição
        requestUpdates(desiredIntervalS)
    }

    /**
     * Starts at most one raw GPS listener, and only when the policy reports fused silence and
     * precise location, location services and the GPS provider are all on.
     */
    private fun maybeStartGpsFallback() {
        if (destroyed || gpsFallback != null) return
        val agora = System.currentTimeMillis()
        if (!LocationPolicy.needsFallback(agora, lastFixAt, trackingSince)) return
        if (!DeviceInfo.hasPreciseLocation(this) || !DeviceInfo.locationEnabled(this)) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) return
        val local = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Só o listener de reserva corrente é aceito.
                if (gpsFallback !== this) return
                runCatching { onLocation(location) }
                    .onFailure { e -> AppLog.e("onLocation (GPS reserva)", e) }
            }
            @Deprecated("API antiga") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        try {
            // Assigned before requesting so the first delivery passes the identity check; cleared
            // again if the request throws.
            gpsFallback = local
            // The interval is fixed when the listener starts, at least 5 s (3 s becomes 5000 ms),
            // and does not follow later changes to desiredIntervalS.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                desiredIntervalS.coerceAtLeast(5) * 1000L, 0f, local, worker.looper)
            AppLog.w("Fused sem posição há ${(System.currentTimeMillis() - maxOf(lastFixAt, trackingSince)) / 1000}s: GPS puro ligado como reserva")
        } catch (e: Throwable) {
            gpsFallback = null
            AppLog.w("GPS de reserva não ligou", e)
        }
    }

    private fun stopGpsFallback(motivo: String) {
        // Swapping under the lock lets only one caller, such as the fused callback or onDestroy,
        // get the listener to remove.
        val local = synchronized(this) { val atual = gpsFallback; gpsFallback = null; atual } ?: return
        runCatching {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(local)
        }
        AppLog.i("GPS de reserva desligado ($motivo)")
    }

    /** Último fix válido para decisões (base da detecção de movimento). */
    private var lastPoint: Location? = null

    /** Thread dedicada às entregas de localização. */
    private val worker = HandlerThread("rota-gps").apply { start() }

    /**
     * Provider on/off events only trigger a LocationWatch check off the main thread.
     */
    private val providerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch { runCatching { LocationWatch.check(applicationContext) } }
        }
    }

    /**
     * Handles one fix from either source. Every fix updates the map when accurate enough and is
     * queued; arrival, departure and off-route decisions need a day plan and, mostly, a fix usable
     * for decisions.
     */
    private fun onLocation(loc: Location) {
        val agora = System.currentTimeMillis()
        val fixValido = LocationPolicy.usableForDecisions(loc.hasAccuracy(), loc.accuracy)
        // Posições absurdamente imprecisas não vão para o mapa.
        if (!loc.hasAccuracy() || loc.accuracy <= LocationPolicy.MAX_DISPLAY_ACCURACY_M) LiveState.lastLocation.value = loc
        val dia = Repo.dia()
        val pos = LatLng(loc.latitude, loc.longitude)

        // Movimento real → volta ao intervalo rápido.
        val seMoveu = (loc.hasSpeed() && loc.speed > 1.5f) ||
            (fixValido && lastPoint != null && loc.distanceTo(lastPoint!!) > 50f)
        if (seMoveu) lastMovingAt = agora
        if (fixValido) lastPoint = loc
        // Stays in moving mode for 120 s after the last movement; requestUpdates does nothing when
        // the interval is unchanged.
        val emMovimento = (agora - lastMovingAt) < 120_000L
        requestUpdates(LocationPolicy.intervalS(emMovimento))

        // Pendências ainda não resolvidas, na ordem do roteiro.
        val ativa = dia?.let { o -> o.paradas.filter { !Status.resolved(Repo.status(it)) } }.orEmpty()
        val proximaParada = ativa.firstOrNull()
        // Next pending stop's route, otherwise the day's first route, otherwise none. Each fix is
        // queued below with the fix time, or now when that time is 0.
        val retnidAtual = proximaParada?.retnid ?: dia?.roteiros?.firstOrNull()?.retnid
        // Ponto percorrido → fila local.
        Queues.points.add(JSONObject()
            .put("em", Instant.ofEpochMilli(loc.time.takeIf { it > 0L } ?: agora).toString())
            .put("lat", loc.latitude).put("lng", loc.longitude)
            .put("precisao", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
            .put("velocidade", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
            .also { if (retnidAtual != null) it.put("retnid", retnidAtual) })

        // Without a day plan, only the map update and point queue happen.
        val d = dia ?: return
        val cfg = d.config
        // Snapshot passed to the tracker, with each stop's resolved flag.
        val paradas = d.paradas.map {
            ArrivalTracker.Stop(it.cpvnid, it.pos, Status.resolved(Repo.status(it)))
        }

        // Chegada e saída — só com fix válido.
        if (fixValido) {
            // Uses the day's configured arrival radius and minimum stay time.
            val res = arrival.update(pos, paradas, cfg.raioChegadaM, cfg.permanenciaMinS, agora)
            res.arrivals.forEach { cpvnid ->
                d.paradas.firstOrNull { it.cpvnid == cpvnid }?.let { stop ->
                    if (!Status.resolved(Repo.status(stop))) {
                        // Resolution is checked again, so a stop resolved since the snapshot
                        // raises no event or notice.
                        Events.enqueue("chegada", JSONObject(), cpvnid, stop.retnid)
                        Notifs.arrival(this, cpvnid, stop.cliente)
                        LiveState.uiSignals.tryEmit(UiSignal.OpenStop(cpvnid))
                    }
                }
            }
            // Departures are always enqueued; only an unresolved stop also asks how it went.
            res.departures.forEach { cpvnid ->
                d.paradas.firstOrNull { it.cpvnid == cpvnid }?.let { stop ->
                    Events.enqueue("saida", JSONObject(), cpvnid, stop.retnid)
                    if (!Status.resolved(Repo.status(stop))) {
                        // saiu sem resolver → pergunta como foi
                        Notifs.howWasIt(this, cpvnid, stop.cliente)
                    }
                }
            }
        }

        // Distância ao traçado previsto da rota (base → paradas).
        val polyline = Geo.routeLine(d.base, d.paradas.map { it.pos })
        // May be null, which is later treated as 0 km.
        val dist = Geo.distanceToPolylineM(pos, polyline)
        // Read from prefs on every fix so silencing set elsewhere applies right away.
        offRoute.silencedUntil = App.prefs.silencedUntil
        // Unusable fixes pass no distance. The limit is the configured deviation or
        // Geo.MIN_DESVIO_KM, whichever is larger, in metres: 2 km above the minimum gives 2000.0.
        val decisao = offRoute.update(
            if (fixValido) dist else null,
            maxOf(cfg.desvioRotaKm, Geo.MIN_DESVIO_KM) * 1000.0,
            ativa.isNotEmpty(),
            agora
        )
        // Logged with one decimal: 3.46 km gives 34.6, rounds to 35 and becomes 3.5.
        val distKm = (dist ?: 0.0) / 1000.0
        if (offRoute.offRoute) LiveState.offRouteKm.value = distKm
        // Entering and leaving update the persisted off-route start, and leaving also clears the
        // UI distance and stops the alarm.
        if (decisao.entered) {
            App.prefs.offRouteSince = agora
            Events.enqueue("fora_rota",
                JSONObject().put("distancia_km", (distKm * 10).roundToLong() / 10.0), retnid = retnidAtual)
        }
        if (decisao.left) {
            App.prefs.offRouteSince = 0
            LiveState.offRouteKm.value = null
            Events.enqueue("volta_rota", JSONObject(), retnid = retnidAtual)
            AlarmController.stop(this)
        }
        if (decisao.alarm) {
            // Saved so onCreate can restore it after a restart.
            App.prefs.lastAlarmAt = offRoute.lastAlarmAt
            AlarmController.trigger(this, distKm)
        }

        // Estado na notificação do foreground (sem abrir a tela).
        val texto = AlarmController.fgOverride ?: if (proximaParada != null) {
            "Próxima: ${proximaParada.cliente} • ${ativa.size} pendente(s)"
        } else "Entregas do dia concluídas."
        // An alarm override text takes precedence over the next-stop summary.
        updateForeground(texto)
    }

    /** Redesenha a notificação fixa (fica atualizada sem abrir o app). */
    private fun updateForeground(txt: String) {
        // Returns without redrawing once onDestroy has begun.
        if (destroyed) return
        runCatching {
            val not = Notifs.foreground(this, txt)
            if (DeviceInfo.hasNotifications(this)) {
                NotificationManagerCompat.from(this)
                    .notify(Notifs.ID_FG, not)
            } else {
                // Sem permissão de notificação, reaplica o foreground com a nova notificação.
                val fgType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
                // ID_FG matches goForeground, so this replaces the same notification.
                ServiceCompat.startForeground(this, Notifs.ID_FG, not, fgType)
            }
        }.onFailure { AppLog.w("aviso fixo não atualizado", it) }
    }

    /** Loop de um minuto: reassegura o pedido GPS, sincroniza e encerra sem pendências. */
    private suspend fun loop() {
        // tick drives the five-loop schedule; the other counter tracks consecutive loops with
        // nothing pending.
        var tick = 0
        var semPendenciasSeguidas = 0
        while (scope.isActive) {
            // Cada volta é protegida: uma falha é registrada e o loop segue.
            try {
                LocationWatch.check(applicationContext)
                // A non-positive interval means the last request failed or lacked permission, so
                // it is retried; otherwise the watchdog checks for silence.
                if (currentIntervalS <= 0) requestUpdates(desiredIntervalS)
                else gpsWatchdog()
                maybeStartGpsFallback()
                // Roteiro puxado a cada 5 voltas ou quando estiver velho.
                if (tick % 5 == 0 || SyncManager.roteiroStale(300_000L)) {
                    SyncManager.refreshRoteiro(applicationContext)
                }
                SyncManager.syncNow(applicationContext)
                // Logging out ends tracking at the next loop.
                if (!App.prefs.loggedIn) { stopSelf(); return }
                // Sem pendência por 3 voltas seguidas → envia o que falta e encerra o serviço.
                if (Repo.hasPendingToday()) semPendenciasSeguidas = 0
                else {
                    // Any pending stop resets the count; three empty loops in a row, about three
                    // minutes, trigger a final sync and stop.
                    semPendenciasSeguidas++
                    if (semPendenciasSeguidas >= 3) {
                        AppLog.i("sem pendências: parando serviço de localização")
                        SyncManager.syncNow(applicationContext)
                        stopSelf()
                        return
                    }
                }
            } catch (e: Throwable) {
                // A cancellation caught here still ends the loop, because isActive is false on the
                // next check.
                AppLog.e("loop do serviço", e)
            }
            tick++
            delay(60_000L)
        }
    }

    override fun onDestroy() {
        // Marking destroyed and taking the callback under the lock means a synchronized
        // requestUpdates either finishes first or sees destroyed and returns.
        val cb = synchronized(this) { destroyed = true; val cb = currentCallback; currentCallback = null; cb }
        if (running === this) running = null
        cb?.let { runCatching { fused.removeLocationUpdates(it) } }
        stopGpsFallback("serviço encerrado")
        runCatching { unregisterReceiver(providerReceiver) }
        scope.cancel()
        // The looper is quit only after the fused and GPS listeners are removed.
        runCatching { worker.quitSafely() }
        LiveState.serviceRunning.value = false
        super.onDestroy()
    }

    /**
     * Not bindable; only start and stop are used.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** A instância viva, para repintar o aviso fixo. */
        @Volatile private var running: LocationService? = null

        /** [fromBackground]: início em segundo plano; exige permissão de localização em segundo plano. */
        fun start(ctx: Context, fromBackground: Boolean = false) {
            // Returns without any notice when nobody is logged in.
            if (!App.prefs.loggedIn) return
            val app = ctx.applicationContext
            if (App.prefs.crashLoopBlocked) {
                AppLog.w("acompanhamento não reiniciado: falhas seguidas; aguardando abrir o app")
                Notifs.openApp(
                    app,
                    "O acompanhamento da rota parou depois de falhas seguidas. Toque para abrir o app."
                )
                return
            }
            // A background start also needs background location permission.
            if (!DeviceInfo.hasFineLocation(app)
                || (fromBackground && !DeviceInfo.hasBackgroundLocation(app))
            ) {
                AppLog.w("acompanhamento não iniciado: falta permissão de localização " +
                    "(2º plano=${DeviceInfo.hasBackgroundLocation(app)})")
                runCatching { LocationWatch.check(app) }
                Notifs.openApp(
                    app,
                    "Falta permissão de localização para acompanhar a rota. Toque para abrir o app."
                )
                return
            }
            // Nenhuma exceção escapa daqui.
            runCatching {
                // startForegroundService can throw, for example when the system forbids starting a
                // foreground service from the background.
                ContextCompat.startForegroundService(app, Intent(app, LocationService::class.java))
            }.onFailure {
                AppLog.w("não consegui iniciar o serviço de localização", it)
                Notifs.openApp(app,
                    "Abra o Prime Rota: o acompanhamento da rota não conseguiu iniciar sozinho.")
            }
        }

        /**
         * Any failure to stop is ignored.
         */
        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, LocationService::class.java)) }
        }

        /** Repinta o texto do aviso fixo na instância viva (no-op se desligado). */
        fun showForegroundText(text: String) {
            // Does nothing with no live instance; otherwise it redraws on the caller's thread.
            running?.updateForeground(text)
        }
    }
}
