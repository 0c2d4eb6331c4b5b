/*
 * Compose screens for one delivery stop: its details, recording the delivery outcome, reporting an
 * occurrence, and the list of unresolved stops. Stops come from today's data in Repo and are
 * looked up by cpvnid. The detail and pending screens redo that lookup whenever LiveState's route
 * or sync version changes. The outcome and occurrence screens keep the driver's answers in Compose
 * state and turn them into a list of errors that keeps the submit button disabled while it is not
 * empty. On submit they build a JSON payload, enqueue it through Events, attach the photos and
 * audio collected by MediaSection to the returned event id, and ask SyncWorker to sync soon.
 */
package br.com.calvenex.rota.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import br.com.calvenex.rota.App
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.Item
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Parada
import br.com.calvenex.rota.data.Status
import br.com.calvenex.rota.media.AudioRecorder
import br.com.calvenex.rota.media.MediaUtil
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.sync.Repo
import br.com.calvenex.rota.sync.SyncWorker
import java.io.File
import kotlin.math.floor
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the stop with this cpvnid in today's stops. It returns null when no day is loaded or no
 * stop matches, and every screen below then shows NotFound.
 */
private fun findStop(id: Long): Parada? = Repo.dia()?.paradas?.find { it.cpvnid == id }

// quantidade inteira sem casas; fracionada com virgula
private fun fmtQtd(q: Double): String =
    if (q == floor(q)) q.toLong().toString() else q.toString().replace('.', ',')

// ---------- detalhe da parada -----------------------------------------------

@Composable
fun StopScreen(id: Long, onBack: () -> Unit, onResult: (String) -> Unit, onOcorrencia: () -> Unit) {
    val ctx = LocalContext.current
    val version by LiveState.roteiroVersion.collectAsState()
    val syncV by LiveState.syncVersion.collectAsState()
    // Keyed on the route version, so a refreshed route that no longer has this stop makes the next
    // recomposition fall into NotFound.
    val parada = remember(version) { findStop(id) }
    // Returning early here skips the rest of the composition, including the notification-cancel
    // effect below.
    if (parada == null) { NotFound(onBack); return }
    // Recomputed on either version change, because a sync can change a stop's status without the
    // route itself changing.
    val status = remember(version, syncV) { Repo.status(parada) }
    // tira a notificacao desta parada da barra
    DisposableEffect(id) { Notifs.cancel(ctx, Notifs.idStop(id)); onDispose {} }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(parada.cliente, onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // StopDetailsCard returns content that is invoked right away with the Card's scope as
            // its argument.
            Card(Modifier.fillMaxWidth()) { StopDetailsCard(parada, status, ctx)(this) }

            Card(Modifier.fillMaxWidth()) {
                Label("ITENS DO PEDIDO")
                // When the list is empty, the forEach below draws nothing and only this line
                // appears.
                if (parada.itens.isEmpty()) Text("Sem itens informados.", color = PC.textDim)
                parada.itens.forEach { i ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top) {
                        Text(i.produto, Modifier.weight(1f), color = PC.text, fontSize = 16.sp)
                        // fmtQtd prints whole numbers without decimals and uses a comma for
                        // fractions: 3.0 shows as 3 and 2.5 as 2,5.
                        Text(fmtQtd(i.quantidade), color = PC.primary, fontSize = 17.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }

            // This only warns. The result buttons below stay enabled, so a stop that is already
            // resolved can be marked again.
            if (Status.resolved(status)) {
                Banner("Já marcada como “${Status.label(status)}”. Se marcar de novo, vai como correção.",
                    statusColor(status))
            }

            Text("Como foi a entrega?", color = PC.text, fontSize = 19.sp,
                fontWeight = FontWeight.Bold)
            // Each button hands a Status code to onResult, and that code becomes the resultado
            // argument of OutcomeScreen.
            BigButton("Entregue", Modifier.fillMaxWidth(), PC.success) { onResult(Status.ENTREGUE) }
            BigButton("Entregue com falta", Modifier.fillMaxWidth(), PC.warning) {
                onResult(Status.FALTA)
            }
            BigButton("Não entregue", Modifier.fillMaxWidth(), PC.error) { onResult(Status.NAO) }
            OutlineBigButton("Informar ocorrência (troca, bonificação…)", Modifier.fillMaxWidth()) {
                onOcorrencia()
            }
            OutlineBigButton("Voltar para a lista", Modifier.fillMaxWidth(), PC.textDim) { onBack() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shared fallback for StopScreen, OutcomeScreen and OcorrenciaScreen when findStop returns null.
 */
@Composable
private fun NotFound(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Parada", onBack)
        Column(Modifier.padding(16.dp)) {
            Text("Esta parada não está mais no roteiro de hoje.", color = PC.text, fontSize = 18.sp)
            Spacer(Modifier.height(16.dp))
            BigButton("Voltar", Modifier.fillMaxWidth()) { onBack() }
        }
    }
}

// ---------- bloco de midia (foto + audio) -----------------------------------

@Composable
private fun MediaSection(draft: MediaDraft, photoRequired: Boolean, allowAudio: Boolean = true) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so the photo path survives activity recreation while the camera app is in the
    // foreground and the result callback can still find the file.
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the recording flag is not restored after recreation.
    var recording by remember { mutableStateOf(false) }
    // One recorder per time this section enters the composition. Start and stop are driven by the
    // buttons and by the dispose hook below.
    val recorder = remember { AudioRecorder(ctx) }

    // Runs once. When the section leaves the composition during a recording, it stops the recorder
    // and keeps the file in the draft instead of losing it.
    DisposableEffect(Unit) {
        onDispose { // para a gravacao se a tela fechar no meio
            if (recording) { recording = false; recorder.stop()?.let { draft.audio = it.absolutePath } }
        }
    }
    // Reads and clears the pending path before acting. On success the picture is handed to
    // TakePictureAction in a coroutine. On cancel or failure the file prepared by launchCamera is
    // deleted.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = pendingPath; pendingPath = null
        if (path != null) {
            if (ok) scope.launch { TakePictureAction(draft, path, ctx).invoke() } else File(path).delete()
        }
    }
    // Asked only when the camera permission is missing. On grant it goes straight on to the
    // camera, so the user does not have to tap again.
    val camPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(ctx, takePicture) { pendingPath = it }
        else Toast.makeText(ctx, "Permita a câmera para tirar a foto.", Toast.LENGTH_LONG).show()
    }
    // recording takes the value returned by recorder.start(), so a start that returns false leaves
    // the stop button hidden.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.start() else Toast.makeText(ctx, "Permita o microfone para gravar áudio.", Toast.LENGTH_LONG).show()
    }

    Card(Modifier.fillMaxWidth(),
        borderColor = if (photoRequired && draft.photos.isEmpty()) PC.warning else PC.border) {
        Label(if (photoRequired) "FOTO OBRIGATÓRIA (pelo menos 1)" else "FOTOS (opcional)")
        if (photoRequired && draft.photos.isEmpty()) {
            Text("Tire foto do produto com avaria ou que está voltando.", color = PC.warning, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
        }

        // Thumbnails are limited to the first four photos. The rest are only counted in the line
        // below.
        val preview = draft.photos.take(4)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            preview.forEachIndexed { i, path ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Cached per path. inSampleSize 8 decodes each side at one eighth, so a
                    // 4000×3000 photo becomes 500×375. A failed or null decode shows no image, but
                    // the remove button still appears.
                    val bmp = remember(path) { runCatching {
                        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                    }.getOrNull() }
                    bmp?.let {
                        Image(it, contentDescription = "Foto ${i + 1}", contentScale = ContentScale.Crop,
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
                    }
                    // Removing a photo also deletes its file from disk, so it is not enqueued
                    // later.
                    TextButton(onClick = { draft.photos.remove(path); File(path).delete() }) {
                        Text("remover", color = PC.error, fontSize = 12.sp) }
                }
            }
        }
        // With six photos, four thumbnails show plus "+2 foto(s)".
        if (draft.photos.size > 4) Text("+${draft.photos.size - 4} foto(s)", color = PC.textDim)

        BigButton(if (draft.photos.isEmpty()) "Tirar foto" else "Tirar outra foto",
            Modifier.fillMaxWidth(), if (photoRequired && draft.photos.isEmpty()) PC.warning else PC.primary) {
            // The permission is checked first. Only a missing permission goes through the request
            // launcher.
            val has = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (has) launchCamera(ctx, takePicture) { pendingPath = it }
            else camPerm.launch(Manifest.permission.CAMERA)
        }

        if (allowAudio) {
            Spacer(Modifier.height(12.dp))
            Label("ÁUDIO (opcional)")
            if (recording) {
                BigButton("Parar gravação", Modifier.fillMaxWidth(), PC.error) {
                    recording = false
                    // stop() returns the recorded file or null. Null keeps no audio in the draft
                    // and shows a short toast.
                    recorder.stop()?.let { draft.audio = it.absolutePath } ?: Toast.makeText(ctx, "Áudio não gravou.", Toast.LENGTH_SHORT).show()
                }
            } else if (draft.audio != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Áudio gravado ✓", color = PC.success, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    // Deletes the file before clearing the reference, so a discarded recording
                    // does not stay on disk.
                    TextButton(onClick = { draft.audio?.let { File(it).delete() }; draft.audio = null }) {
                        Text("apagar", color = PC.error, fontSize = 12.sp) }
                }
            } else {
                OutlineBigButton("Gravar áudio", Modifier.fillMaxWidth()) {
                    val has = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (has) recording = recorder.start() else micPerm.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }
}

/**
 * Creates the destination file and records its path before launching, because the TakePicture
 * result only says whether it succeeded, not where the photo is. Any throwable during creation or
 * launch becomes a toast.
 */
private fun launchCamera(ctx: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, setPending: (String) -> Unit) {
    try {
        val f = MediaUtil.newPhotoFile(ctx)
        setPending(f.absolutePath)
        launcher.launch(MediaUtil.uriFor(ctx, f))
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Não consegui abrir a câmera.", Toast.LENGTH_LONG).show()
    }
}

// poe as fotos e o audio do rascunho na fila de midia do evento
private fun attachMedia(eventId: String, draft: MediaDraft) {
    // Every photo is queued as image/jpeg and the audio, if any, as audio/mp4, all under the same
    // event id. Files are referenced by path, not copied here.
    for (path in draft.photos) MediaUtil.enqueue(eventId, File(path), "image/jpeg")
    draft.audio?.let { MediaUtil.enqueue(eventId, File(it), "audio/mp4") }
}

// ---------- editor de quantidades por item ----------------------------------

@Composable
private fun ItemsEditor(title: String, itens: List<Item>, qtd: MutableMap<Long, String>) {
    // qtd maps each item's pronid to the raw text typed in. A missing entry shows as empty with a
    // "0" placeholder.
    Card(Modifier.fillMaxWidth()) {
        Label(title)
        if (itens.isEmpty()) Text("Sem itens no pedido.", color = PC.textDim)
        itens.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.produto, color = PC.text, fontSize = 16.sp)
                    Text("Pedido: " + fmtQtd(item.quantidade), color = PC.textDim, fontSize = 13.sp)
                }
                // The filter turns "1a2,5" into "12,5". Strings such as "1,2,3" still pass the
                // filter, but itemsJson cannot parse them and counts them as zero.
                OutlinedTextField(
                    value = qtd[item.pronid] ?: "",
                    onValueChange = { v ->
                        // so digitos e separador decimal, no maximo 7 caracteres
                        qtd[item.pronid] = v.filter { it.isDigit() || it == ',' || it == '.' }.take(7)
                    },
                    modifier = Modifier.width(96.dp).semantics { contentDescription = "Quantidade de ${item.produto}" },
                    placeholder = { Text("0") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = fieldColors())
            }
        }
    }
}

// itens com quantidade > 0 informada
private fun itemsJson(itens: List<Item>, qtd: Map<Long, String>): JSONArray {
    // Only items with a parsed quantity above zero are included. "2,5" becomes 2.5, while empty or
    // unparsable text counts as 0.0 and is left out. An all-empty map gives an empty array.
    val arr = JSONArray()
    for (item in itens) {
        val q = qtd[item.pronid]?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        if (q > 0.0) arr.put(item.toJson(q))
    }
    return arr
}

// ---------- tela de resultado (registra a entrega) --------------------------

@Composable
fun OutcomeScreen(id: Long, resultado: String, onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered without a key, so the stop is looked up once and does not follow later route
    // refreshes while this screen is open.
    val parada = remember { findStop(id) }
    if (parada == null) { NotFound(onBack); return }

    // Null means not yet answered. Both yes/no questions must be answered before the confirm
    // button is enabled.
    var avaria by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var devolucao by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var motivo by rememberSaveable { mutableStateOf("") }
    var texto by rememberSaveable { mutableStateOf("") }
    // The quantities and the media draft use plain remember, so unlike the text answers they are
    // lost if the activity is recreated.
    val qtd = remember { mutableStateMapOf<Long, String>() }
    val draft = remember { MediaDraft() }
    var saving by remember { mutableStateOf(false) }

    // Either a damaged item or a returning product counts as a problem, which makes at least one
    // photo required.
    val problema = avaria == true || devolucao == true
    // The quantity editor shows, and its quantities are sent, only for a shortage or a problem.
    val editaItens = resultado == Status.FALTA || problema
    // Rebuilt on every recomposition. For example, Não entregue with motivo "outro" and a blank
    // text adds "Escreva o motivo.", which disables confirm.
    val errors = buildList {
        if (avaria == null) add("Responda se teve avaria.")
        if (devolucao == null) add("Responda se tem produto voltando.")
        if (resultado == Status.NAO && motivo.isBlank()) add("Escolha o motivo de não entregar.")
        if (resultado == Status.NAO && motivo == "outro" && texto.isBlank()) add("Escreva o motivo.")
        if (problema && draft.photos.isEmpty()) add("Tire pelo menos 1 foto (avaria ou produto voltando).")
    }
    // Not-delivered, and any other code, falls through to the error colour.
    val cor = when (resultado) {
        Status.ENTREGUE -> PC.success
        Status.FALTA -> PC.warning
        else -> PC.error
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(Status.label(resultado), onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // OutcomeResultContent is built as a receiver, and its Content is drawn inside the
            // card.
            Card(Modifier.fillMaxWidth(), cor) { with(OutcomeResultContent(parada, resultado, cor)) { Content() } }

            if (resultado == Status.NAO) {
                // The border warns until a reason is picked. The motivo callback writes back into
                // this screen's state.
                Card(Modifier.fillMaxWidth(), if (motivo.isBlank()) PC.warning else PC.border) {
                    with(OutcomeMotivoContent(motivo) { motivo = it }) { Content() }
                }
            }

            YesNo("Teve avaria (produto danificado)?", avaria) { avaria = it }
            YesNo("Tem produto voltando (devolução)?", devolucao) { devolucao = it }

            if (editaItens) {
                // The title asks only for what was short when the result is a shortage with no
                // problem. It covers all problem quantities otherwise.
                ItemsEditor(
                    if (resultado == Status.FALTA && !problema) "QUANTO FALTOU DE CADA PRODUTO"
                    else "QUANTIDADE COM PROBLEMA (falta, avaria ou voltando)",
                    parada.itens, qtd)
            }

            // Photos are required exactly when problema is true. This matches the photo rule in
            // errors.
            MediaSection(draft, problema)

            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it.take(1000) },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(if (resultado == Status.NAO && motivo == "outro") "Explique o motivo (obrigatório)"
                    else "Observação (opcional)")
                },
                minLines = 2,
                colors = fieldColors())

            errors.forEach { Text("• $it", color = PC.warning, fontSize = 16.sp) }

            BigButton(if (saving) "Salvando…" else "Confirmar", Modifier.fillMaxWidth(), cor,
                enabled = errors.isEmpty() && !saving, height = 64.dp) {
                // Checked again inside the click because a second tap can arrive before
                // recomposition disables the button. saving is never reset, since onDone leaves
                // the screen.
                if (!saving && errors.isEmpty()) {
                    saving = true
                    // motivo is sent only for not-delivered, and items only when the editor was
                    // shown. Otherwise empty values are sent. fotos_esperadas and audio report how
                    // much media was attached.
                    val obj = JSONObject()
                        .put("cpvnid", parada.cpvnid)
                        .put("resultado", resultado)
                        .put("motivo", if (resultado == Status.NAO) motivo else "")
                        .put("texto", texto.trim())
                        .put("avaria", avaria == true)
                        .put("devolucao", devolucao == true)
                        .put("itens", if (editaItens) itemsJson(parada.itens, qtd) else JSONArray())
                        .put("fotos_esperadas", draft.photos.size)
                        .put("audio", draft.audio != null)
                    // Events.enqueue returns the event id, and the draft's media is queued under
                    // that id.
                    attachMedia(Events.enqueue("entrega", obj, parada.cpvnid, parada.retnid), draft)
                    // The local status lets the screens show the new result before the server
                    // confirms it.
                    App.prefs.setLocalStatus(parada.cpvnid, resultado)
                    // Bumping the route version makes StopScreen and PendingScreen run their keyed
                    // lookups again.
                    LiveState.bumpRoteiro()
                    Notifs.cancel(ctx, Notifs.idStop(parada.cpvnid))
                    // Uses the application context so the sync request does not hold on to this
                    // screen.
                    SyncWorker.syncSoon(ctx.applicationContext)
                    onDone()
                }
            }
            OutlineBigButton("Cancelar", Modifier.fillMaxWidth(), PC.textDim) { onBack() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ---------- tela de ocorrencia ----------------------------------------------

@Composable
fun OcorrenciaScreen(id: Long, onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val parada = remember { findStop(id) }
    if (parada == null) { NotFound(onBack); return }

    var tipo by rememberSaveable { mutableStateOf("") }
    var texto by rememberSaveable { mutableStateOf("") }
    val qtd = remember { mutableStateMapOf<Long, String>() }
    val draft = remember { MediaDraft() }
    // Photos are required only for the "avaria" type.
    val isAvaria = tipo == "avaria"
    var sending by remember { mutableStateOf(false) }

    val errors = buildList {
        if (tipo.isBlank()) add("Escolha o tipo de ocorrência.")
        // Either a description or at least one item quantity above zero is enough. The same
        // itemsJson used for the payload is reused for this check.
        if (texto.isBlank() && itemsJson(parada.itens, qtd).length() == 0)
            add("Escreva o que aconteceu ou informe os itens.")
        if (isAvaria && draft.photos.isEmpty()) add("Avaria precisa de pelo menos 1 foto.")
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Informar ocorrência", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Text(parada.cliente, color = PC.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)

            // OcorrenciaTipoContent receives the current type and a callback that writes the
            // choice back into tipo.
            Card(Modifier.fillMaxWidth()) { with(OcorrenciaTipoContent(tipo) { tipo = it }) { Content() } }

            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it.take(1000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("O que aconteceu?") },
                minLines = 3,
                colors = fieldColors())

            // Unlike the outcome screen, the item editor is always shown here.
            ItemsEditor("ITENS ENVOLVIDOS (quantidade)", parada.itens, qtd)
            MediaSection(draft, isAvaria)

            errors.forEach { Text("• $it", color = PC.warning, fontSize = 16.sp) }

            BigButton("Enviar ocorrência", Modifier.fillMaxWidth(),
                enabled = errors.isEmpty() && !sending, height = 64.dp) {
                // Only the sending flag is rechecked, because the errors are already required to
                // be empty for the button to be enabled.
                if (!sending) {
                    sending = true
                    // Unlike an outcome, an occurrence also sends the customer's id and name, and
                    // it does not change the stop's local status or bump the route version.
                    val obj = JSONObject()
                        .put("cpvnid", parada.cpvnid)
                        .put("cliente_id", parada.clienteId)
                        .put("cliente", parada.cliente)
                        .put("ocorrencia", tipo)
                        .put("texto", texto.trim())
                        .put("itens", itemsJson(parada.itens, qtd))
                        .put("fotos_esperadas", draft.photos.size)
                    attachMedia(Events.enqueue("ocorrencia", obj, parada.cpvnid, parada.retnid), draft)
                    SyncWorker.syncSoon(ctx.applicationContext)
                    onDone()
                }
            }
            OutlineBigButton("Cancelar", Modifier.fillMaxWidth(), PC.textDim) { onBack() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ---------- paradas pendentes -----------------------------------------------

@Composable
fun PendingScreen(onBack: () -> Unit, onOpen: (Long) -> Unit) {
    val version by LiveState.roteiroVersion.collectAsState()
    val syncV by LiveState.syncVersion.collectAsState()
    // Re-read from Repo when either version changes. When no day is loaded the list is empty.
    val paradas = remember(version, syncV) { Repo.dia()?.paradas ?: emptyList() }
    // Filtered again on every recomposition using the current status, so stops marked locally drop
    // out once the route version is bumped.
    val pending = paradas.filter { !Status.resolved(Repo.status(it)) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Paradas pendentes", onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (pending.isEmpty()) {
                item { Text("Nenhuma parada pendente.", color = PC.textDim, fontSize = 16.sp) }
            }
            // Keys by cpvnid so rows keep their identity when stops leave the list.
            // PendingItemContent's result is invoked with the item scope and index.
            items(pending.size, key = { pending[it].cpvnid }) { i ->
                PendingItemContent(pending, paradas, pending) { onOpen(it.cpvnid) }(this, i)
            }
            // The back button is the last list item, so it scrolls with the stops.
            item { BigButton("Voltar", Modifier.fillMaxWidth()) { onBack() } }
        }
    }
}
