/*
 * Creates the app's notification channels and builds every notification it shows, each under a
 * fixed id or a per-stop id, so posting again with the same id replaces the earlier one.
 * createChannels has to run before anything is posted, because each Notification names its channel
 * by id. The alarm channel that bypasses do-not-disturb is created only by ensureDndChannel, which
 * alarmChannel also calls, and only once policy access is granted. Visible posts go through
 * notify, which drops them when DeviceInfo.hasNotifications is false; foreground only builds the
 * Notification for a service to show, and taps lead back to MainActivity through mainIntent.
 */
package br.com.calvenex.rota.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import br.com.calvenex.rota.R
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.ui.MainActivity

object Notifs {
    /**
     * Once the system has created a channel, recreating it under the same id does not change its
     * importance, sound or vibration, so changing those needs a new id.
     */
    const val CH_ROTA = "rota"
    const val CH_ALARME = "alarme_rota"
    const val CH_ALARME_DND = "alarme_rota_dnd" // fura o nao-perturbe quando a permissao de politica existe
    const val CH_AVISOS = "avisos"
    const val CH_LOC = "localizacao"
    const val CH_UPDATE = "atualizacao"

    /**
     * These fixed ids stay below 1000, where the per-stop ids from idStop begin.
     */
    const val ID_FG = 1
    const val ID_ALARM = 2
    const val ID_LOC = 3
    const val ID_UPDATE = 4
    const val ID_OPEN_APP = 5

    const val EXTRA_OPEN_STOP = "open_stop"     // Long cpvnid: abrir tela daquela parada
    const val EXTRA_OPEN_PENDING = "open_pending"

    // id estavel e sem colisao com as notificacoes fixas dos servicos
    fun idStop(cpvnid: Long): Int = (cpvnid % 100_000).toInt() + 1000

    /**
     * Creating a channel whose id already exists only refreshes its name and description, so
     * calling this on every start leaves the user's channel settings intact.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Em rota: silencioso. A sirene e um canal separado, muito alto.
        nm.createNotificationChannel(NotificationChannel(
            CH_ROTA, "Em rota", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Aviso fixo enquanto o app acompanha a rota."
            setShowBadge(false)
        })

        // Sirene visivel na tela de bloqueio.
        nm.createNotificationChannel(NotificationChannel(
            CH_ALARME, "Alarme: fora da rota", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Toca quando o veículo sai da rota do dia."
            setSound(null, null) // canal sem som proprio
            // With the sound set to null, vibration is this channel's only built-in alert.
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        })

        nm.createNotificationChannel(NotificationChannel(
            CH_AVISOS, "Entregas", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Chegada no cliente e lembretes de marcar a entrega."
        })

        nm.createNotificationChannel(NotificationChannel(
            CH_LOC, "Localização desligada", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Pede para ligar a localização do celular."
        })

        nm.createNotificationChannel(NotificationChannel(
            CH_UPDATE, "Atualização do app", NotificationManager.IMPORTANCE_DEFAULT))

        // Called here as well, so the bypass channel appears on the first start after the access
        // is granted.
        ensureDndChannel(ctx)
    }

    // Canal do alarme que fura o nao-perturbe. So existe depois que o usuario concede
    // o acesso a politica de nao-perturbe no sistema. Retorna se o canal esta disponivel.
    fun ensureDndChannel(ctx: Context): Boolean = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without policy access, nothing is created and the result is false, so alarmChannel falls
        // back to CH_ALARME.
        if (!nm.isNotificationPolicyAccessGranted) {
            false
        } else {
            // Created only when absent, so edits to this block never reach devices where the
            // channel already exists.
            if (nm.getNotificationChannel(CH_ALARME_DND) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CH_ALARME_DND, "Alarme: fora da rota (mesmo no silencioso)",
                        NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Toca quando o veículo sai da rota do dia, mesmo com o Não perturbe ligado."
                        setSound(null, null)
                        enableVibration(true)
                        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                        // FURA o nao-perturbe; so chega aqui com o acesso a politica concedido.
                        setBypassDnd(true)
                    }
                )
            }
            true
        }
    } catch (_: Throwable) { false }

    // Canal a usar para o alarme: o que fura o DND se disponivel, senao o normal.
    fun alarmChannel(ctx: Context): String = try {
        // The bypass channel is chosen only if it exists and the user has not set its importance
        // to none; a user who blocked it gets CH_ALARME instead.
        if (ensureDndChannel(ctx)) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val c = nm.getNotificationChannel(CH_ALARME_DND)
            if (c != null && c.importance != NotificationManager.IMPORTANCE_NONE) CH_ALARME_DND else CH_ALARME
        } else CH_ALARME
    } catch (_: Throwable) { CH_ALARME }

    // Abre o app num lugar especifico.
    fun mainIntent(ctx: Context, reqCode: Int, extras: Intent.() -> Unit = {}): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already on top receives the intent in onNewIntent
            // instead of being created again.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            extras()
        }
        // PendingIntents with the same request code and an equal intent are shared, and
        // FLAG_UPDATE_CURRENT overwrites their extras. The request codes therefore differ by
        // screen: 1 foreground, 4 locationOff, 5 update, 6 openApp, and 2000 plus cpvnid % 100000
        // per stop.
        return PendingIntent.getActivity(ctx, reqCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Ongoing and alert-once, so reposting new text under ID_FG updates it silently.
     * FOREGROUND_SERVICE_IMMEDIATE shows it at once instead of after the system's usual delay.
     */
    fun foreground(ctx: Context, text: String): Notification =
        NotificationCompat.Builder(ctx, CH_ROTA)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Prime Rota em rota")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(mainIntent(ctx, 1))
            .build()

    // Todas as notificacoes visiveis respeitam a permissao. Nunca crasha sem ela.
    private fun notify(ctx: Context, id: Int, n: Notification) {
        // The permission is checked first, so a denied permission skips the post without an
        // exception.
        if (!DeviceInfo.hasNotifications(ctx)) return
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: Throwable) {
            // permissao revogada ou ROM restritiva: nao derruba o uso principal
        }
    }

    /**
     * Any failure is held in the returned Result instead of being thrown.
     */
    fun cancel(ctx: Context, id: Int) =
        runCatching { NotificationManagerCompat.from(ctx).cancel(id) }

    fun arrival(ctx: Context, cpvnid: Long, cliente: String) {
        val n = NotificationCompat.Builder(ctx, CH_AVISOS)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Você chegou em $cliente")
            .setContentText("Toque para marcar a entrega.")
            .setAutoCancel(true)
            .setContentIntent(mainIntent(ctx, (cpvnid % 100_000).toInt() + 2000) {
                putExtra(EXTRA_OPEN_STOP, cpvnid)
            })
            .build()
        // arrival and howWasIt share idStop(cpvnid) and the same request code, so for one stop the
        // later notice replaces the earlier. For cpvnid 7, the notification id is 1007 and the
        // request code 2007.
        notify(ctx, idStop(cpvnid), n)
    }

    fun howWasIt(ctx: Context, cpvnid: Long, cliente: String) {
        val n = NotificationCompat.Builder(ctx, CH_AVISOS)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Como foi a entrega em $cliente?")
            .setContentText("Você saiu sem marcar o resultado. Toque para marcar.")
            .setAutoCancel(true)
            .setContentIntent(mainIntent(ctx, (cpvnid % 100_000).toInt() + 2000) {
                putExtra(EXTRA_OPEN_STOP, cpvnid)
            })
            .build()
        // Same id as arrival for this stop, so this notice takes the place of any arrival notice
        // still shown.
        notify(ctx, idStop(cpvnid), n)
    }

    fun locationOff(ctx: Context, motivo: String) {
        // Request code 3 keeps this settings intent apart from the app intents built by
        // mainIntent.
        val configuracoes = PendingIntent.getActivity(ctx, 3,
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Because it is ongoing, the user can't swipe it away; it stays until cancel(ctx, ID_LOC)
        // is called, and each new call replaces the text under ID_LOC.
        val n = NotificationCompat.Builder(ctx, CH_LOC)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Ligue a localização")
            .setContentText(motivo)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$motivo A empresa precisa acompanhar a rota de entregas."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true) // enquanto o motivo existir, o aviso fica
            .setContentIntent(mainIntent(ctx, 4))
            .addAction(0, "Abrir configurações de localização", configuracoes)
            .build()
        notify(ctx, ID_LOC, n)
    }

    // Aviso avulso pedindo para abrir o app.
    fun openApp(ctx: Context, text: String) {
        // Posted on the high-importance location channel under ID_OPEN_APP, so only the latest
        // text is shown.
        val n = NotificationCompat.Builder(ctx, CH_LOC)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle("Abra o app Prime Rota")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(mainIntent(ctx, 6))
            .build()
        notify(ctx, ID_OPEN_APP, n)
    }

    /**
     * A null intent falls back to opening the app. Alert-once lets repeated posts under ID_UPDATE
     * change the text without alerting again.
     */
    fun update(ctx: Context, title: String, text: String, intent: PendingIntent?) {
        val n = NotificationCompat.Builder(ctx, CH_UPDATE)
            .setSmallIcon(R.drawable.ic_stat_route)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(intent ?: mainIntent(ctx, 5))
            .build()
        notify(ctx, ID_UPDATE, n)
    }
}
