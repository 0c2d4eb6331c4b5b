/*
 * Raises the off-route alarm and tears it down again. trigger hands work to the main-thread
 * handler, which sets LiveState, posts notification ID_ALARM and starts a looping alarm-stream sound.
 * The notification takes one of two paths: full-screen when notifications, channel and full-screen
 * permission all allow it, otherwise a plain notification plus either a direct activity start or
 * vibration with a replaced foreground text. The player, the autoStop runnable, fgOverride and the
 * saved volume in App.prefs are shared state, and every change to them is posted to the same
 * handler so they never race. stop, silence and noJustify all end in stopSoundInternal, which
 * restores the alarm-stream volume.
 */
package br.com.calvenex.rota.alarm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import br.com.calvenex.rota.App
import br.com.calvenex.rota.R
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.SyncWorker
import br.com.calvenex.rota.util.AppLog

import org.json.JSONObject

/**
 * Disparo do alarme ao detectar a saída da rota: som + notificação de altíssima prioridade + tela cheia.
 *
 * Quando a notificação com tela cheia não pode ser usada, posta uma notificação alternativa; com o app
 * aberto abre a tela de alerta, com o app fechado vibra e troca o texto do aviso fixo do serviço de
 * localização para "Você saiu da rota — abra o app".
 */
object AlarmController {

    const val FG_FALLBACK_TEXT = "Você saiu da rota — abra o app"
    /**
     * 1,800,000 ms is 30 minutes, added to the current time by silence when the stop is remote.
     */
    const val REMOTE_SILENCE_MS = 1_800_000L
    /**
     * 60,000 ms is one minute; startSound schedules autoStop with this delay, so a sound nobody
     * dismisses ends after a minute.
     */
    const val SOUND_MAX_MS = 60_000L

    /** Texto do aviso fixo do serviço quando o alarme está ativo e o app fechado. Null = texto normal. */
    @Volatile
    var fgOverride: String? = null
        private set

    /**
     * Every state change is posted here, so player, fgOverride and LiveState are only mutated on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /**
     * A single Runnable instance so that removeCallbacks in stopSoundInternal can cancel exactly
     * the pending auto-stop.
     */
    private val autoStop = Runnable { stopSound() }

    /** Dispara alarme para uma distância de [distKm] km da rota. */
    fun trigger(ctx: Context, distKm: Double) {
        // The application context is captured so the posted block does not hold on to an Activity.
        val app = ctx.applicationContext
        handler.post {
            runCatching {
                // The flags are set before the notification and sound, so they stay true even if
                // one of those later steps throws.
                LiveState.alarmActive.value = true
                LiveState.offRouteKm.value = distKm
                postNotification(app, distKm)
                startSound(app)
            }.onFailure { err -> AppLog.e("falha ao disparar alarme", err) }
        }
    }

    /**
     * Notificação do alarme:
     *  - notificações OK + canal ativo + tela cheia → notificação com tela cheia no canal do alarme;
     *  - caso contrário, com notificações OK → notificação sem tela cheia no canal do alarme (se ativo)
     *    ou no canal de localização;
     *  - no modo alternativo, com o app em primeiro plano → abre a tela de alerta por cima da tela atual;
     *  - no modo alternativo, com o app fechado → vibração + aviso do serviço trocado para
     *    "Você saiu da rota — abra o app".
     */
    private fun postNotification(ctx: Context, distKm: Double) {
        // Request codes 20 to 23 keep the four PendingIntents distinct; FLAG_UPDATE_CURRENT
        // refreshes the intent extras when the alarm fires again.
        val alertPi = PendingIntent.getActivity(ctx, 20, Intent(ctx, AlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val openPi = Notifs.mainIntent(ctx, 21) {
            putExtra(Notifs.EXTRA_OPEN_PENDING, true)
            putExtra(AlarmActionReceiver.EXTRA_FROM_ALARM, true)
        }
        val noJustifyPi = PendingIntent.getBroadcast(ctx, 22,
            Intent(ctx, AlarmActionReceiver::class.java).setAction(AlarmActionReceiver.ACTION_NO_JUSTIFY),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopPi = PendingIntent.getBroadcast(ctx, 23,
            Intent(ctx, AlarmActionReceiver::class.java).setAction(AlarmActionReceiver.ACTION_STOP_SOUND),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val nm = NotificationManagerCompat.from(ctx)
        val hasNotifPermission = DeviceInfo.hasNotifications(ctx)
        // Notifications count as enabled only if both DeviceInfo.hasNotifications and the system
        // say so; an exception counts as disabled.
        val notifEnabled = hasNotifPermission && runCatching { nm.areNotificationsEnabled() }.getOrDefault(false)
        val mainChannelId = Notifs.alarmChannel(ctx)
        val channelOn = channelEnabled(ctx, mainChannelId)
        // canUseFullScreenIntent só existe na API 34+. Em API menor = concedido por padrão.
        val fsiOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            runCatching {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .canUseFullScreenIntent()
            }.getOrDefault(false)
        } else true

        // Normal: notificação com tela cheia no canal do alarme.
        var posted = false
        // All three must hold. For example, a channel whose importance was set to "None" makes
        // channelOn false and sends the alarm to the fallback path.
        if (notifEnabled && channelOn && fsiOk) {
            runCatching {
                // posted becomes true only if notify returns without throwing, so a failure here
                // also falls through to the fallback path.
                nm.notify(Notifs.ID_ALARM, buildNotification(ctx, distKm, alertPi, stopPi, openPi, noJustifyPi, mainChannelId, fullScreen = true))
                posted = true
            }.onFailure { err -> AppLog.w("notificação do alarme falhou", err) }
        }
        // Modo alternativo: notificação sem tela cheia, no canal do alarme se ativo, senão no de localização.
        if (!posted) {
            // Reached when any of the three checks failed or the full-screen notify threw.
            AppLog.w("alarme em modo alternativo (notif=$notifEnabled canal=$channelOn telaCheia=$fsiOk)")
            if (notifEnabled) {
                // The location channel is used without checking whether it is enabled.
                val fallbackId = if (channelOn) mainChannelId else Notifs.CH_LOC
                runCatching {
                    nm.notify(Notifs.ID_ALARM, buildNotification(ctx, distKm, alertPi, stopPi, openPi, noJustifyPi, fallbackId, fullScreen = false))
                }.onFailure { err -> AppLog.w("notificação alternativa do alarme falhou", err) }
            }
            // Com o app aberto, a tela de alerta abre por cima da tela atual.
            if (appInForeground()) {
                // The activity is started directly because no full-screen intent was attached on
                // this path.
                runCatching { ctx.startActivity(Intent(ctx, AlarmActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { err -> AppLog.w("não consegui abrir a tela de alerta", err) }
            } else {
                // Vibration and the foreground-text swap happen only with the app in the
                // background, whether or not the fallback notification was posted.
                vibrate(ctx) // com o app fechado, vibra diretamente
                fgOverride = FG_FALLBACK_TEXT
                runCatching { LocationService.showForegroundText(FG_FALLBACK_TEXT) }
                        .onFailure { err -> AppLog.w("não consegui trocar o texto do aviso fixo", err) }
            }
        }
    }

    private fun buildNotification(ctx: Context, distKm: Double, alertPi: PendingIntent,
                                  stopPi: PendingIntent, openPi: PendingIntent, noJustifyPi: PendingIntent,
                                  channelId: String, fullScreen: Boolean): android.app.Notification {
        // The distance uses one decimal in the default locale, so 2.36 km shows as "2.4" (or "2,4"
        // under a Portuguese locale).
        val builder = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Você saiu da rota")
            .setContentText("Você está a %.1f km da rota de entregas.".format(distKm))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
        // Only the normal path attaches the full-screen intent.
        if (fullScreen) builder.setFullScreenIntent(alertPi, true)
        // Tapping opens AlarmActivity, and swiping the notification away sends STOP_SOUND.
        // Auto-cancel is off, so a tap does not remove the notification.
        return builder
            .setContentIntent(alertPi)
            .setDeleteIntent(stopPi) // dispensar a notificação para o som
            .setAutoCancel(false)
            .addAction(0, "Responder agora", openPi)
            .addAction(0, "Não justificar agora", noJustifyPi)
            .build()
    }

    /** Vibração para o modo alternativo com o app fechado. */
    private fun vibrate(ctx: Context) {
        runCatching {
            // Because runCatching is inline, these returns leave vibrate quietly when there is no
            // vibrator.
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!v.hasVibrator()) return
            // 4 pulsos (800/800/800/1200 ms) com pausas de 400 ms, sem repetir
            val pattern = longArrayOf(0, 800, 400, 800, 400, 800, 400, 1200)
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }.onFailure { err -> AppLog.w("vibração do alarme falhou", err) }
    }

    /** O canal existe e não está com importância "Nenhum". */
    private fun channelEnabled(ctx: Context, channelId: String): Boolean = runCatching {
        val nmgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that was never created returns null and counts as disabled, and so does any
        // exception.
        val ch = nmgr.getNotificationChannel(channelId)
        ch != null && ch.importance != NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(false)

    /** O processo do app está em primeiro plano (ao menos STARTED). */
    private fun appInForeground(): Boolean = runCatching {
        // STARTED means at least one activity is visible; a failed lookup is treated as
        // background.
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }.getOrDefault(false)

    /**
     * Sobe o volume da STREAM DE ALARME (USAGE_ALARM) para o máximo — o som do alerta sai nessa
     * stream mesmo no "Apenas alarmes" e com a mídia no mínimo. Guarda o valor original para devolver
     * no stop. Não abaixa nada que já estiver alto (regra pura em [AlarmVolume]).
     */
    private fun raiseVolume(ctx: Context) {
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // For example, current 5 with max 7: 5 is below 5.6 (80% of 7), so the target is 7.
            // With current 6 the result is null and nothing is saved or changed.
            val target = AlarmVolume.raiseTarget(current, max) ?: return
            // The original volume is saved before it is raised so restoreVolume can put it back;
            // flags 0 mean no volume UI or sound.
            App.prefs.alarmPrevVolume = current
            am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0) // sem flags (não mostra a UI de volume)
            AppLog.i("alarme: volume do alarme $current → $target (de $max)")
        }.onFailure { err -> AppLog.w("alarme: não consegui subir o volume", err) }
    }

    /** Devolve o volume da stream de alarme ao valor de antes (se ainda fizer sentido). Idempotente. */
    fun restoreVolume(ctx: Context) {
        runCatching {
            val saved = App.prefs.alarmPrevVolume
            // A saved value of -1 means nothing is pending, which makes repeat calls no-ops.
            if (saved < 0) return
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // The volume is restored only if it is still at max. For example, saved 5, max 7,
            // current 7 sets it back to 5, but if the user moved it to 4 it stays at 4.
            AlarmVolume.restoreTarget(saved, current, max)?.let { am.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) }
            // The saved value is cleared even when nothing was restored, so a later raise starts
            // fresh.
            App.prefs.alarmPrevVolume = -1
        }.onFailure { err -> AppLog.w("alarme: não consegui restaurar o volume", err) }
    }

    /** Som contínuo (loop) por até [SOUND_MAX_MS] ms. */
    private fun startSound(ctx: Context) {
        // Stopping first also restores the volume, so a re-trigger reads the user's original level
        // instead of the already-raised one.
        stopSoundInternal()
        // Ignora o modo silencioso/volume baixo do aparelho: sobe o volume da STREAM DE ALARME (que sai
        // mesmo no "Apenas alarmes" / com a mídia no mínimo) e toca no USAGE_ALARM, não no canal de mídia.
        raiseVolume(ctx)
        // Scheduled before the URI lookup, so even when no sound is found the raised volume is
        // restored after a minute.
        handler.postDelayed(autoStop, SOUND_MAX_MS)
        // The lookup falls back from alarm to ringtone to notification sound; if all are null the
        // alarm stays silent.
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: return
        runCatching {
            val mp = MediaPlayer()
            // player is assigned before preparing, so the identity check in the prepared listener
            // matches this instance.
            player = mp
            // USAGE_ALARM: o canal de alarme não é silenciado pelo silencioso do celular.
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mp.setDataSource(ctx, uri)
            mp.isLooping = true
            // Se o áudio de alarme falhar, para e segue mudo.
            mp.setOnErrorListener { _, _, _ -> stopSound(); true }
            // start() só no callback de prepared. Se o alarme foi parado e outro começou antes deste
            // prepared disparar, o player atual é outro e não toca nada.
            mp.setOnPreparedListener { p -> if (player === p) { runCatching { p.start() }.onFailure { err ->
                AppLog.w("start do som falhou", err); stopSound() } } }
            // Preparing asynchronously keeps the main thread free; playback begins only in the
            // prepared listener.
            mp.prepareAsync()
        }.onFailure { err -> AppLog.w("não consegui tocar o som do alarme", err); stopSoundInternal() }
    }

    /** Cancela o autoStop, para e libera o player e devolve o volume da stream de alarme. */
    private fun stopSoundInternal() {
        handler.removeCallbacks(autoStop)
        // Errors from stop and release are swallowed, so player is always nulled and the volume
        // always restored.
        player?.runCatching { if (isPlaying) stop() }
        player?.runCatching { release() }
        player = null
        restoreVolume(App.instance)
    }

    /** Para o som pelo handler da thread principal. */
    fun stopSound() {
        // Posting lets MediaPlayer callbacks and other threads call this safely in order with the
        // other handler work.
        handler.post { stopSoundInternal() }
    }

    /** Para o som, encerra o alarme e cancela a notificação. */
    fun stop(ctx: Context) {
        handler.post {
            // Sound and volume are cleaned up first, then the alarm state, then notification ID_ALARM,
            // which covers both the full-screen and the fallback notification.
            stopSoundInternal()
            LiveState.alarmActive.value = false
            fgOverride = null
            Notifs.cancel(ctx.applicationContext, Notifs.ID_ALARM)
        }
    }

    /** Encerra o alarme; se [remote], silencia por [REMOTE_SILENCE_MS] ms. */
    fun silence(ctx: Context, remote: Boolean) {
        // silencedUntil is set to now plus 30 minutes, and only for remote stops.
        if (remote) App.prefs.silencedUntil = System.currentTimeMillis() + REMOTE_SILENCE_MS
        stop(ctx)
    }

    /** Registra "sem justificativa", para o alarme e pede sincronização. */
    fun noJustify(ctx: Context) {
        // The event is queued before stopping, and syncSoon then requests delivery.
        Events.enqueue("sem_justificativa",
            JSONObject().put("contexto", "fora_rota"))
        stop(ctx)
        SyncWorker.syncSoon(ctx.applicationContext)
    }
}
