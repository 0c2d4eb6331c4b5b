/*
 * Builds the home screen of a route app with Jetpack Compose: a header with an overflow menu, an
 * optional map of the day's stops, and a lazy list of banners, sync status, the next stop and each
 * roteiro's stops. Live values come from LiveState flows collected as Compose state. The version
 * counters rotaVersion and syncVersion key the remember blocks that reread the route, local
 * statuses and queue counts, so those values refresh only when a counter changes. A stop's shown
 * status comes from st(), which merges the server status with the local one, and the map, the
 * pending filter and every StopRow all use it. Menu actions and reload run coroutines in the
 * composition scope and report progress through the busy and msg strings, which drive the banners.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.App
import br.com.calvenex.rota.auth.BiometricLogin
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Parada
import br.com.calvenex.rota.data.Prefs
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.data.Status
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.sync.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Abre a parada em um app de mapa (pela coordenada, ou pelo endereço se não houver). */
fun navigateTo(ctx: Context, p: Parada) {
    // With coordinates, the q part repeats lat,lng and adds the URI-encoded client name in
    // parentheses as the pin label. Without them, geo:0,0 plus the encoded address asks the map
    // app to search that text.
    val uri = if (p.hasPos)
        Uri.parse("geo:${p.lat},${p.lng}?q=${p.lat},${p.lng}(${Uri.encode(p.cliente)})")
    else
        Uri.parse("geo:0,0?q=${Uri.encode(p.endereco)}")
    val i = Intent(Intent.ACTION_VIEW, uri)
    try {
        // The chooser lets the driver pick a map app each time. FLAG_ACTIVITY_NEW_TASK lets this
        // start from a Context that is not an Activity.
        ctx.startActivity(Intent.createChooser(i, "Navegar com…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Any exception, such as no app handling geo URIs, becomes a long toast instead of a
        // crash.
        Toast.makeText(ctx, "Nenhum app de mapa instalado (Waze ou Google Maps).", Toast.LENGTH_LONG).show()
    }
}

/**
 * ACTION_DIAL only opens the dialer with the number filled in and never places the call. A blank
 * number means the office phone has not arrived with the route yet.
 */
fun dial(ctx: Context, phone: String) {
    if (phone.isBlank()) {
        Toast.makeText(
            ctx,
            "Telefone do escritório ainda não foi recebido. Atualize o roteiro com internet.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // runCatching drops any failure to start the dialer with no feedback, unlike navigateTo, which
    // shows a toast.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
fun HomeScreen(
    activity: MainActivity,
    version: Int, // chaveia as verificações de permissão
    showBanner: Boolean,
    nav: (Scr) -> Unit,
    onSafeModeRetry: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes to a LiveState flow, and any new value recomposes this
    // screen.
    val rotaVersion by LiveState.roteiroVersion.collectAsState()
    val syncVersion by LiveState.syncVersion.collectAsState()
    val lastLoc by LiveState.lastLocation.collectAsState()
    val locationOn by LiveState.locationOn.collectAsState()
    val update by LiveState.updateAvailable.collectAsState()
    val updateStatus by LiveState.updateStatus.collectAsState()
    val offRouteKm by LiveState.offRouteKm.collectAsState()

    var menu by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    // An empty busy or msg hides its banner. Any non-blank text shows one.
    var busy by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // Read from prefs only on first composition. The map toggle then updates this state and writes
    // it back to prefs.
    var isDark by remember { mutableStateOf(App.prefs.mapDark) }

    // Deriva tudo do roteiro + status local mais recente.
    val rota = remember(rotaVersion) { Repo.dia() }
    // Keyed on both counters, so a sync that changes local statuses is picked up even when the
    // route itself did not change.
    val map = remember(rotaVersion, syncVersion) { App.prefs.localStatus() }
    val paradas = rota?.paradas ?: emptyList()

    // Status resolvido do endpoint prevalece; senão vale o status local, se houver.
    fun st(p: Parada): String =
        if (Status.resolved(p.status)) p.status else (map[p.cpvnid] ?: p.status)
    // Filtering keeps the day's order, so proxima is the first unresolved stop. For example, if
    // stops 1 and 2 are resolved, it is stop 3. It is null when every stop is resolved or there
    // are none.
    val pendentes = paradas.filter { !Status.resolved(st(it)) }
    val proxima = pendentes.firstOrNull()
    // A null route is never today. A blank date counts as today, so no warning card is shown for
    // it.
    val rotaIsToday = rota != null && (rota.data.isBlank() || rota.data == Prefs.hojeSp())
    // Sums the pending items of both queues, for example 3 events plus 2 media shows 5. It is
    // recounted only when syncVersion changes.
    val fila = remember(syncVersion) { Queues.events.count() + Queues.media.count() }
    val lastOk = remember(syncVersion) { App.prefs.lastSyncOk }
    val lastErro = remember(syncVersion) { App.prefs.lastSyncErro }

    // Needs all three permissions at once. The result is cached until the caller changes version.
    val allGranted = remember(version) {
        DeviceInfo.hasPreciseLocation(ctx) && DeviceInfo.hasBackgroundLocation(ctx) &&
            DeviceInfo.hasNotifications(ctx)
    }
    // True only on Android 12 or later when hasFineLocation holds but hasPreciseLocation does not.
    val apenasAproximada = remember(version) {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DeviceInfo.hasFineLocation(ctx) && !DeviceInfo.hasPreciseLocation(ctx)
    }

    // Keyed on msg, so a new message cancels the pending delay, and each message stays 4 s after
    // its last change. Clearing it to "" relaunches the effect, which then does nothing.
    LaunchedEffect(msg) { if (msg.isNotBlank()) { delay(4000); msg = "" } }

    Column(Modifier.fillMaxSize()) {
        // ===== Cabeçalho =====
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Logo(40.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes the leftover width and pushes the menu button to the right edge.
            Column(Modifier.weight(1f)) {
                Text("Prime Rota", fontSize = 19.sp, color = PC.text, fontWeight = FontWeight.Bold)
                Text(
                    "Placa ${App.prefs.placa}" + (if (App.prefs.fakeMode) " • DEMONSTRAÇÃO" else ""),
                    fontSize = 14.sp,
                    color = if (App.prefs.fakeMode) PC.warning else PC.textDim,
                )
            }
            // The Box anchors the DropdownMenu to the icon button.
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(56.dp)) {
                    Icon(Icons.Filled.MoreVert, null)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    MenuItem("Atualizar roteiro") {
                        menu = false
                        reload(scope, { busy = it }, ctx, activity, { msg = it })
                    }
                    MenuItem("Sincronizar agora") {
                        menu = false
                        busy = "Sincronizando…"
                        // busy is cleared and "Sincronizado." shown once syncNow returns.
                        scope.launch { SyncManager.syncNow(ctx); busy = ""; msg = "Sincronizado." }
                    }
                    MenuItem("Paradas pendentes") { menu = false; nav(Scr.Pending) }
                    MenuItem("Permissões do celular") { menu = false; nav(Scr.Perms) }
                    MenuItem("Ajuda") { menu = false; nav(Scr.Help) }
                    MenuItem("Ligar para o escritório") {
                        menu = false
                        // A missing route or config passes "", which dial treats as a phone number
                        // not yet received.
                        dial(ctx, rota?.config?.telefoneEscritorio ?: "")
                    }
                    // Checked on each recomposition, so the item shows only while a saved
                    // credential exists.
                    if (BiometricLogin.store.hasSaved()) {
                        MenuItem("Esquecer senha salva") {
                            menu = false
                            BiometricLogin.forget()
                            Toast.makeText(ctx, "Senha salva apagada. No próximo login, digite a senha.", Toast.LENGTH_LONG).show()
                        }
                    }
                    MenuItem("Sair / Trocar placa") { menu = false; confirmLogout = true }
                }
            }
        }

        // ===== Mapa (altura controlada) =====
        if (paradas.isNotEmpty() || rota?.base != null) {
            // The fixed 230 dp height keeps the list below visible. clip rounds the map's corners.
            Box(
                Modifier.fillMaxWidth().height(230.dp)
                    .padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(16.dp)),
            ) {
                // statusOf finds the stop by cpvnid and applies st(). An id not in the list falls
                // back to PENDENTE.
                RouteMap(
                    rota = rota,
                    statusOf = { id -> paradas.firstOrNull { it.cpvnid == id }?.let { st(it) } ?: Status.PENDENTE },
                    nextCpvnid = proxima?.cpvnid,
                    location = lastLoc,
                    dark = isDark,
                    modifier = Modifier.fillMaxSize(),
                    onStopClick = { id -> nav(Scr.Stop(id)) },
                )
                MapThemeToggle(
                    dark = isDark,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                ) {
                    isDark = !isDark
                    App.prefs.mapDark = isDark
                }
            }
            // Paradas sem coordenada não aparecem no mapa: avisa em vez de
            // sumirem caladas.
            val semPino = paradas.withIndex().filter { !it.value.hasPos }.map { it.index + 1 }
            // Positions are 1-based in day order. For example, if stops 2 and 5 lack coordinates,
            // the text reads "2 parada(s) sem pino no mapa: 2, 5".
            if (semPino.isNotEmpty()) {
                Text(
                    "${semPino.size} parada(s) sem pino no mapa: ${semPino.joinToString(", ")}",
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    fontSize = 13.sp, color = PC.textDim,
                )
            }
        }

        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Spacer(Modifier.height(2.dp)) }

            // ===== Banners =====
            if (busy.isNotBlank()) item { HomeBannerItem(busy)(this) }
            if (msg.isNotBlank()) item { errorBanner(msg) }
            update?.let { u -> item { updateCard(u, ctx, scope, updateStatus) { msg = it } } }
            if (showBanner) item { safeModeBanner(onSafeModeRetry) }
            if (!locationOn) item { locationWarning(ctx) }
            // The approximate-location hint replaces the general permission warning, so at most
            // one of the two appears.
            if (apenasAproximada) item { fineLocationHint(nav) }
            else if (!allGranted) item { permissionsWarning(nav) }
            // A non-null distance means the vehicle is off route, and that value is passed to the
            // banner.
            offRouteKm?.let { item { offRouteBanner(nav, it) } }

            // ===== Sincronização =====
            item {
                syncStatusCard(lastErro, lastOk, fila)
            }

            // With no route or no stops, only the route card is shown, and the next-stop and list
            // sections are skipped.
            if (rota == null || paradas.isEmpty()) {
                item { HomeRouteCardItem(rota, scope, ctx, activity, { busy = it }, { msg = it })(this) }
            } else {
                // — Ações quando o roteiro não é de hoje —
                if (!rotaIsToday) {
                    item { HomeRouteWarningItem(rota, scope, ctx, activity, { busy = it }, { msg = it })(this) }
                }

                // — Próxima parada —
                if (proxima != null) item { nextStopCard(proxima, ctx, nav) }
                else item { Text("Nenhuma parada pendente.", fontSize = 14.sp, color = PC.textDim) }

                // — Roteiros / Paradas (N é a posição da parada no dia) —
                rota.roteiros.forEach { r ->
                    item { roteiroHeader(r) }
                    // The order within a roteiro is the visiting order (ordem), as in the day's list.
                    val paradasDoRot = r.paradas.sortedBy { it.ordem }
                    // The key joins retnid and cpvnid, so the same stop id in two roteiros still
                    // yields unique keys. This lets Compose keep each row's state when the list
                    // changes.
                    items(paradasDoRot.size, key = { "${r.retnid}-${paradasDoRot[it].cpvnid}" }) { idx ->
                        val p = paradasDoRot[idx]
                        // n is the stop's position in the whole day, found by equality, so it
                        // matches the map numbers. For example, a roteiro's first stop that is
                        // fourth in the day shows 4. A stop not found would give 0.
                        val n = paradas.indexOf(p) + 1
                        // The next stop is highlighted by equality with proxima.
                        StopRow(n, p, st(p), p == proxima) { nav(Scr.Stop(p.cpvnid)) }
                    }
                }
            }

            item { footerActions(nav) }
        }
    }

    // Confirming shows "Saindo…" and runs signOut, which may update busy through the callback.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    busy = "Saindo…"
                    scope.launch { signOut(ctx) { busy = it } }
                }) { Text("Sair") }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Cancelar") } },
            title = { Text("Sair / Trocar placa") },
            text = { Text("Deseja sair e trocar a placa?") },
            containerColor = PC.surface,
        )
    }
}

/**
 * Runs in order: refreshRoteiro returns an error text or null, then syncNow runs either way, then
 * busy is cleared and the error or "Roteiro atualizado." is shown. activity.startTracking() runs
 * last, even when the refresh failed.
 */
internal fun reload(
    scope: CoroutineScope,
    setBusy: (String) -> Unit,
    ctx: Context,
    activity: MainActivity,
    setMsg: (String) -> Unit,
) {
    setBusy("Atualizando roteiro…")
    scope.launch {
        val err = SyncManager.refreshRoteiro(ctx)
        SyncManager.syncNow(ctx)
        setBusy("")
        setMsg(err ?: "Roteiro atualizado.")
        activity.startTracking()
    }
}

/**
 * The 52 dp minimum height and 17 sp text make the menu items large touch targets.
 */
@Composable
private fun MenuItem(text: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, fontSize = 17.sp, color = PC.text) },
        onClick = onClick,
        modifier = Modifier.heightIn(min = 52.dp),
    )
}

/** Linha de uma parada na lista do roteiro. */
@Composable
internal fun StopRow(n: Int, p: Parada, status: String, isNext: Boolean, onClick: () -> Unit) {
    // The next stop gets a warning-colored border. mergeDescendants makes screen readers treat the
    // row as one element, with "Abrir parada" as its click label.
    Card(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Abrir parada", onClick = onClick)
            .semantics(mergeDescendants = true) {},
        if (isNext) PC.warning else PC.border,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge color follows the status, and the next stop's badge is larger, 46 dp
            // against 40 dp.
            OrderBadge(n, statusColor(status), if (isNext) 46.dp else 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Long client names and addresses are cut to two lines with an ellipsis, so rows
                // keep a bounded height.
                Text(
                    p.cliente, fontSize = 17.sp, color = PC.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    p.endereco, fontSize = 14.sp, color = PC.textDim,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(status)
                    if (isNext) {
                        Spacer(Modifier.width(8.dp))
                        Text("Próxima", fontSize = 14.sp, color = PC.warning, fontWeight = FontWeight.Bold)
                    }
                    // Marks stops that lack coordinates, the same ones counted in the note under
                    // the map.
                    if (!p.hasPos) {
                        Spacer(Modifier.width(8.dp))
                        Text("sem pino no mapa", fontSize = 13.sp, color = PC.textDim)
                    }
                }
            }
        }
    }
}
