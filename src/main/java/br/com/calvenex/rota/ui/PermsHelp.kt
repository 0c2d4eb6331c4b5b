/*
 * Builds two Compose screens for the driver: a permission and settings checklist, and a help page.
 * PermissionsScreen reads every permission or system setting once per key, shows each one as a
 * PermRow, and points each row's button at a runtime permission launcher or at a settings page
 * through open(). Launcher results bump a local counter, which changes the key and re-reads all
 * states. Settings pages opened through open() only refresh when the caller changes refreshKey.
 * HelpScreen shows numbered HelpStep cards, an office dial button and a queue diagnostic that is
 * built once when the screen is first composed.
 */
package br.com.calvenex.rota.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.update.Updater

/**
 * The system is asked only on API 34 and above; older versions report true. If the service lookup
 * or the call throws, the result is also true, so the row shows OK instead of offering an action.
 */
private fun canFullScreen(ctx: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent() }
        catch (_: Throwable) { true }
    } else true

/**
 * Builds the system app-details page for this package. It is used as a direct target and also as
 * the fallback in open().
 */
private fun appSettings(ctx: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

/**
 * Tries the given intent first. If startActivity throws, for example because no activity handles
 * that action on this device, it falls back to the app-details page. If that also throws, the
 * click silently does nothing.
 */
private fun open(ctx: Context, i: Intent) {
    try { ctx.startActivity(i) } catch (_: Throwable) {
        try { ctx.startActivity(appSettings(ctx)) } catch (_: Throwable) {}
    }
}

/**
 * Colour and status follow one precedence: ok wins, then required, then optional. A granted row is
 * therefore green and labelled OK no matter what required says. The action button is only rendered
 * while ok is false.
 */
@Composable
private fun PermRow(title: String, why: String, ok: Boolean, required: Boolean, action: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth(), if (ok) PC.success else if (required) PC.warning else PC.border) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = PC.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                if (ok) "OK" else if (required) "FALTA" else "opcional",
                color = if (ok) PC.success else if (required) PC.warning else PC.textDim,
                fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(why, color = PC.textDim, fontSize = 16.sp)
        if (!ok) {
            Spacer(Modifier.height(10.dp))
            BigButton(action, Modifier.fillMaxWidth(), onClick = onClick)
        }
    }
}

// ---------------- Permissions ----------------
@Composable
fun PermissionsScreen(refreshKey: Int, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // tick is bumped only by the launcher callbacks below. It is added to refreshKey so that
    // either source changes key. For example, refreshKey 2 and one permission result give key 3,
    // which invalidates every remember(key) read.
    var tick by remember { mutableIntStateOf(0) }
    val key = refreshKey + tick
    val fine = remember(key) { DeviceInfo.hasFineLocation(ctx) }
    val bg = remember(key) { DeviceInfo.hasBackgroundLocation(ctx) }
    val notif = remember(key) { DeviceInfo.hasNotifications(ctx) }
    val cam = remember(key) { DeviceInfo.hasCamera(ctx) }
    val battery = remember(key) { DeviceInfo.ignoringBattery(ctx) }
    val fullscreen = remember(key) { canFullScreen(ctx) }
    val locOn = remember(key) { DeviceInfo.locationEnabled(ctx) }
    val preciseLoc = remember(key) { DeviceInfo.hasPreciseLocation(ctx) }
    // When access is granted, the DND channel is also ensured as a side effect. This runs each
    // time key changes while access remains granted.
    val dnd = remember(key) {
        DeviceInfo.hasDndAccess(ctx).also { if (it) Notifs.ensureDndChannel(ctx) }
    }

    // The callback ignores the per-permission results and only forces a re-read, so the rows show
    // the real granted state, including partial grants such as coarse without fine.
    val reqLoc = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
    // A denial sends the user to the app-details page, where the permission can be granted by hand
    // even if the system stops showing the dialog.
    val reqSingle = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        tick++
        if (!granted) open(ctx, appSettings(ctx))
    }

    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader("Permissões do celular", null)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Para acompanhar a rota e avisar a logística, o Prime Rota precisa destas permissões. Toque em cada botão e escolha PERMITIR.",
                color = PC.text, fontSize = 17.sp
            )

            // The row counts as OK only when both fine and precise are true. Before fine is
            // granted, the button asks for fine and coarse together. After that, the button can
            // only lead to app settings.
            PermRow(
                "1. Localização precisa",
                "Mostra onde você está no mapa e marca a chegada nos clientes. Escolha \"Localização precisa\" e PERMITIR.",
                fine && preciseLoc, required = true, "Permitir localização"
            ) {
                if (!fine) reqLoc.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                ) else open(ctx, appSettings(ctx))
            }
            // The banner appears only on API 31 and above, where the user can grant approximate
            // location while fine is reported as held.
            if (fine && !preciseLoc && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Banner(
                    "Você permitiu só a localização APROXIMADA. Assim o app não marca a chegada certa. Toque abaixo, entre em Permissões > Local e ligue \"Usar local exato\".",
                    PC.warning,
                    "Abrir configurações do app"
                ) { open(ctx, appSettings(ctx)) }
            }

            // This row stays hidden until fine is granted and is skipped below API 29. On API 29
            // the request goes through reqSingle, so a denial there also ends on the app-details
            // page.
            if (fine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PermRow(
                    "2. Localização o tempo todo",
                    "Na próxima tela escolha \"Permitir o tempo todo\". Assim a rota continua com o celular no bolso.",
                    bg, required = true, "Permitir o tempo todo"
                ) {
                    // Android 11+: abre as configurações do app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) open(ctx, appSettings(ctx))
                    else reqSingle.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }

            PermRow(
                "3. Localização ligada",
                "O GPS do celular precisa ficar ligado durante a rota.",
                locOn, required = true, "Ligar localização"
            ) {
                open(ctx, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }

            // Below API 33 this row is not shown at all, so notif has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermRow(
                    "4. Notificações",
                    "Avisos de chegada, entrega pendente e alerta de rota.",
                    notif, required = true, "Permitir notificações"
                ) { reqSingle.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }

            PermRow(
                "5. Câmera",
                "Foto obrigatória quando houver avaria ou produto voltando.",
                cam, required = true, "Permitir câmera"
            ) { reqSingle.launch(Manifest.permission.CAMERA) }

            // This row is optional, so a missing exemption is shown in the neutral colour. If the
            // request dialog cannot be started, open() falls back to the app-details page.
            PermRow(
                "6. Bateria sem restrição",
                "Evita que o Android pare o acompanhamento da rota.",
                battery, required = false, "Liberar bateria"
            ) {
                open(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))
            }

            // Keyed like the other reads. Any exception counts as not allowed, which leaves the
            // row in FALTA with its button visible.
            val canInstall = remember(key) {
                try { ctx.packageManager.canRequestPackageInstalls() } catch (_: Throwable) { false }
            }
            PermRow(
                "7. Atualizar sozinho",
                "Permite que o Prime Rota instale as novas versões sozinho, sem você precisar baixar de novo.",
                canInstall, required = true, "Permitir atualizações"
            ) { open(ctx, Updater.unknownSourcesIntent(ctx)) }

            // Shown only on the same API level where canFullScreen actually queries the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PermRow(
                    "8. Alerta em tela cheia",
                    "Mostra o alerta de \"fora da rota\" mesmo com a tela bloqueada.",
                    fullscreen, required = false, "Permitir tela cheia"
                ) {
                    open(ctx, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${ctx.packageName}")))
                }
            }

            // Shown on every API level. It leads to the system DND access list rather than to a
            // runtime request.
            PermRow(
                "9. Alarme mesmo no silencioso",
                "Deixa o alerta de \"fora da rota\" tocar com o celular no silencioso/Não perturbe. Na próxima tela, ligue o Prime Rota.",
                dnd, required = false, "Permitir alarme no silencioso"
            ) { open(ctx, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) }

            Spacer(Modifier.height(4.dp))
            // The button calls onDone unconditionally. Only its label and colours depend on fine
            // location, so the user can leave with any row still missing.
            BigButton(
                if (fine) "Continuar" else "Continuar sem localização",
                Modifier.fillMaxWidth(),
                if (fine) PC.primary else PC.surface,
                if (fine) PC.onPrimary else PC.text,
                minHeight = 64.dp,
                onClick = onDone
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ---------------- Help ----------------
@Composable
private fun HelpStep(step: Int, title: String, text: String) {
    // A card with a numbered badge and a bold title on one row, and the explanatory text below it.
    Card(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OrderBadge(step, PC.primary, 36.dp)
            Spacer(Modifier.width(12.dp))
            Text(title, color = PC.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(text, color = PC.textDim, fontSize = 16.sp)
    }
}

/**
 * Help page: office call button, fixed instruction steps, an optional diagnostic and the build
 * version, with a back button at the top and at the bottom.
 */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read once per composition with no key. A missing day or config becomes an empty string,
    // which is then passed to dial as is.
    val phone = remember { Repo.dia()?.config?.telefoneEscritorio ?: "" }
    // diagnóstico local: itens aguardando envio e mídias perdidas
    val diag = remember {
        // Any exception while reading the queues turns the whole diagnostic into an empty string,
        // which hides it. Because it is remembered without a key, the counts do not change while
        // the screen stays open.
        runCatching {
            val lines = mutableListOf<String>()
            val ev = Queues.events.count(); val md = Queues.media.count()
            if (ev + md > 0) lines.add("Aguardando envio: $ev evento(s), $md mídia(s).")
            // Sums the pending counts of three queues into one number. For example, 1 event, 2
            // points and 0 media give the message for 3 items.
            val stuck = Queues.events.pendingCount() + Queues.points.pendingCount() + Queues.media.pendingCount()
            if (stuck > 0) lines.add("$stuck item(ns) ainda não gravado(s) no celular (memória cheia?).")
            val failed = Queues.mediaFailed.snapshot()
            if (failed.isNotEmpty()) {
                // Only the last three failures are listed, each cut to 8 characters and joined
                // with a comma and a space. With 5 failures, the message says 5 but shows 3 ids.
                val ids = failed.takeLast(3).joinToString { it.optString("evento_id").take(8) }
                lines.add("Diagnóstico: ${failed.size} foto(s)/áudio(s) perdido(s) no celular, não enviado(s) (eventos $ids). Avise o escritório.")
            }
            lines.joinToString("\n")
        }.getOrDefault("")
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        ScreenHeader("Ajuda", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BigButton("Ligar para o escritório", Modifier.fillMaxWidth(), PC.success, minHeight = 64.dp, onClick = { dial(ctx, phone) })

            HelpStep(1, "Entrar", "Digite a PLACA do caminhão (ex.: ABC1D23) e a senha que a logística passou. A senha do dia só vale no dia.")
            HelpStep(2, "Roteiro do dia", "A lista mostra as paradas na ordem do roteiro. A PRÓXIMA PARADA fica em destaque no topo e no mapa (círculo maior). Cores: azul pendente, verde entregue, amarelo com falta, vermelho não entregue. O botão sol/lua troca o mapa claro/escuro.")
            HelpStep(3, "Navegar", "Toque em \"Navegar\" e escolha Waze ou Google Maps. O app abre com o endereço do cliente.")
            HelpStep(4, "Chegada", "Ao ficar parado perto do cliente, o app avisa a chegada e abre a parada sozinho.")
            HelpStep(5, "Marcar a entrega", "Escolha Entregue, Entregue com falta ou Não entregue. Em \"Não entregue\" escolha o motivo. Se teve avaria ou produto voltando, a FOTO é obrigatória. Pode gravar um áudio se quiser.")
            HelpStep(6, "Ocorrência", "Troca, bonificação, reposição, cancelado, avaria ou falta: use \"Informar ocorrência\" dentro da parada.")
            HelpStep(7, "Sem internet", "Pode continuar marcando. Tudo fica guardado no celular e é enviado sozinho quando a internet voltar.")
            HelpStep(8, "Alerta de fora da rota", "Só aparece se você estiver a mais de 5 km da rota com entregas pendentes. Toque em \"Responder agora\" para marcar as paradas ou \"Não justificar agora\". O som para sozinho em 1 minuto.")
            HelpStep(9, "Localização", "Não desligue a localização. Se desligar, o app avisa você e a logística.")

            // The diagnostic is hidden when every check came out zero or empty, or when reading
            // the queues failed.
            if (diag.isNotBlank()) Text(diag, color = PC.textDim, fontSize = 14.sp)
            // The version name and code come from BuildConfig, so they match the installed build.
            Text("Prime Rota ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = PC.textDim, fontSize = 14.sp)
            OutlineBigButton("Voltar", Modifier.fillMaxWidth(), onClick = onBack)
            Spacer(Modifier.height(24.dp))
        }
    }
}
