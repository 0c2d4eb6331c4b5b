package br.com.calvenex.rota.sync

import android.content.Context

import br.com.calvenex.rota.App
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.admin.DeviceOwner
import br.com.calvenex.rota.alarm.AlarmController
import br.com.calvenex.rota.data.DeviceInfo
import br.com.calvenex.rota.data.DiaRota
import br.com.calvenex.rota.data.Events
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.Queues
import br.com.calvenex.rota.data.UiSignal
import br.com.calvenex.rota.data.UpdateInfo
import br.com.calvenex.rota.location.LocationService
import br.com.calvenex.rota.net.Api
import br.com.calvenex.rota.net.ApiResult
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.update.UpdateGate
import br.com.calvenex.rota.update.Updater
import br.com.calvenex.rota.util.AppLog

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronização: drena as filas de eventos e pontos, aplica comandos remotos,
 * sobe as mídias pendentes com backoff, e baixa o roteiro.
 *
 * Um único `syncNow()` roda por vez: o `mutex` serializa os syncs.
 */
object SyncManager {

    private val mutex = Mutex()

    suspend fun syncNow(ctx: Context): String? = withContext(Dispatchers.IO) {
        // The lock is taken on the IO dispatcher, and the application context is passed so no
        // Activity is held while a sync waits.
        mutex.withLock {
            runCatching { doSync(ctx.applicationContext) }.getOrElse { e ->
                AppLog.e("sync falhou", e)
                "Erro ao sincronizar."
            }
        }
    }

    /** Mensagem única enquanto a atualização obrigatória não termina. Nada é
     *  descartado (eventos seguem enfileirados); vai tudo depois que atualizar. */
    private const val BLOCKED_MSG =
        "Atualização obrigatória: atualize o Prime Rota. Nada foi perdido; vai tudo depois."

    private fun doSync(ctx: Context): String? {
        val prefs = App.prefs
        // Confirmação de atualização pendente de um ciclo anterior.
        resolveUpdateAck()
        // Not being logged in is not an error, so it returns null and lastSyncErro is left
        // untouched.
        if (!prefs.loggedIn) return null
        // Acerta as filas antes de cada ciclo.
        Queues.flushAll()
        // Com a atualização obrigatória pendente, o celular não fala com a API;
        // nada é descartado.
        if (!UpdateBlock.networkAllowed()) return BLOCKED_MSG
        var lastErr: String? = null
        var rounds = 0
        // Cada rodada drena um lote; repete enquanto houver pendência.
        while (rounds++ < 6) {
            val eventos = Queues.events.snapshot(200)
            val pontos = Queues.points.snapshot(500)
            val res = Api.sync(JSONObject()
                .put("eventos", JSONArray().apply { eventos.forEach { put(it) } })
                .put("pontos", JSONArray().apply { pontos.forEach { put(it) } })
                .put("estado", DeviceInfo.estado(ctx)))
            when (res) {
                is ApiResult.Ok -> {
                    val body = res.body
                    // Remove eventos aceitos/duplicados/recusados da fila.
                    val encerrados = HashSet<String>()
                    body.optJSONArray("aceitos")?.let { a -> for (i in 0 until a.length()) encerrados.add(a.optString(i)) }
                    body.optJSONArray("repetidos")?.let { a -> for (i in 0 until a.length()) encerrados.add(a.optString(i)) }
                    body.optJSONArray("recusados")?.let { a ->
                        for (i in 0 until a.length()) {
                            val r = a.optJSONObject(i)
                            if (r != null) {
                                encerrados.add(r.optString("id"))
                                AppLog.w("evento recusado ${r.optString("id")}: ${r.optString("motivo")}")
                            }
                        }
                    }
                    if (encerrados.isNotEmpty()) {
                        Queues.events.removeWhere { encerrados.contains(it.optString("id")) }
                    }
                    if (pontos.isNotEmpty()) {
                        Queues.points.removeSent(pontos, ::pointKey)
                    }
                    prefs.lastSyncOk = System.currentTimeMillis()
                    prefs.lastSyncErro = ""
                    // Comandos remotos.
                    val cmds = body.optJSONArray("comandos")
                    if (cmds != null && handleCommands(ctx, cmds)) {
                        LiveState.bumpSync()
                        return null // `sair` tratado: encerra o ciclo
                    }
                    body.optJSONObject("versao")?.let { onVersion(ctx, it) }

                    LiveState.bumpSync()
                    // Se ainda há pendência relevante, continua drenando; senão, para.
                    val ainda = (Queues.events.count() > 0 && encerrados.isNotEmpty()) ||
                        (Queues.points.count() > 0 && pontos.size >= 500)
                    if (!ainda) break
                }
                is ApiResult.Fail -> {
                    lastErr = res.msg
                    // Returns before lastSyncErro is written and before media upload, since the
                    // session has just been cleared.
                    if (res.code == 401) { handleUnauthorized(ctx); return res.msg }
                    // A 426 still counts as an error, so media is skipped for this cycle.
                    if (res.code == 426) onBlockedSync(ctx)
                    break
                }
                is ApiResult.NetError -> {
                    lastErr = res.msg
                    break
                }
            }
        }
        // Mídia pendente — só tenta se o sync terminou sem erro.
        if (lastErr == null) uploadMedia(ctx)
        prefs.lastSyncErro = lastErr ?: ""
        LiveState.bumpSync()
        return lastErr
    }

    /** Sobe as fotos pendentes cujos eventos já subiram, até 15 por ciclo. Cada
     *  foto tem seu próprio `tries` e seu próprio `next_at` (backoff exponencial
     *  30s → 15min); a falha de uma não trava as demais.
     */
    private fun uploadMedia(ctx: Context) {
        // Ids dos eventos que ainda estão na fila (não enviados).
        val pendentes = Queues.events.snapshot().map { it.optString("id") }.toHashSet()
        val agora = System.currentTimeMillis()

        // Entries still in backoff are filtered out before the 15-item limit, so they never take
        // up slots from media that is due.
        for (m in Queues.media.snapshot().filter { it.optLong("next_at", 0) <= agora }.take(15)) {
            val id = m.optString("local_id")
            val evtId = m.optString("evento_id")
            val file = File(m.optString("path"))

            // This check runs before the pending-event check, so a missing or empty file is moved
            // to failed even while its event is still queued.
            if (!file.exists() || file.length() == 0L) {
                moveToFailed(m, if (file.exists()) "arquivo vazio" else "arquivo ausente")
                continue
            }
            // Evento ainda na fila: pula sem gastar retry.
            if (evtId in pendentes) continue

            when (val r = Api.midia(evtId, file, m.optString("mime", "image/jpeg"))) {
                is ApiResult.Ok -> {
                    // Só apaga o arquivo se o registro foi de fato removido da fila.
                    if (Queues.media.removeWhere { it.optString("local_id") == id }) {
                        runCatching { file.delete() }
                    }
                }
                is ApiResult.Fail -> when (r.code) {
                    // A 401 logs out, and 426 and network errors stop the whole batch. Only other
                    // failures back off the single photo and move on.
                    401 -> { handleUnauthorized(ctx); return }
                    426 -> return // versão bloqueada: não insiste; a foto fica
                    // Outra falha: back-off desta foto e segue a próxima.
                    else -> {
                        val tries = m.optInt("tries") + 1
                        val nextAt = System.currentTimeMillis() + mediaBackoffMs(tries)
                        AppLog.w("mídia $id falhou (${r.code}), tentativa $tries; " +
                            "nova tentativa em ${mediaBackoffMs(tries) / 1000}s")
                        Queues.media.update({ it.optString("local_id") == id }) {
                            it.put("tries", tries).put("next_at", nextAt)
                        }
                    }
                }
                is ApiResult.NetError -> return
            }
        }
    }

    /** Move a mídia p/ a fila "mídias com falha" e tira da fila principal.
     *  O arquivo permanece em disco. */
    private fun moveToFailed(m: JSONObject, motivo: String) {
        val id = m.optString("local_id")
        val entry = JSONObject(m.toString()).put("motivo", motivo).put("falhou_em", System.currentTimeMillis())
        val jaNoStore = Queues.mediaFailed.snapshot().any { it.optString("local_id") == id }
        // Gravar ANTES de remover: só apaga da fila ativa o que entrou no store de falhas.
        val salvos = if (jaNoStore) Queues.mediaFailed.flushPending() else Queues.mediaFailed.add(entry)
        AppLog.w("mídia $id do evento ${m.optString("evento_id")}: $motivo; registrada em falhas (gravado=$salvos)")
        if (salvos) Queues.media.removeWhere { it.optString("local_id") == id }
    }

    /** Backoff exponencial 30s → 15min. */
    fun mediaBackoffMs(tries: Int): Long =
        (30_000L shl (tries - 1).coerceIn(0, 10)).coerceAtMost(15 * 60_000L)

    /** Chave de dedupe de um ponto: o próprio carimbo `em` quando existe; sem
     *  `em`, cai no JSON inteiro. */
    fun pointKey(p: JSONObject): String = p.optString("em").ifBlank { p.toString() }

    private fun handleCommands(ctx: Context, cmds: JSONArray): Boolean {
        var travou = false
        for (i in 0 until cmds.length()) {
            val c = cmds.optJSONObject(i) ?: continue
            val id = c.optString("id")
            val comando = c.optString("comando")
            // Commands with a blank id cannot be acked or marked, so they are skipped.
            if (id.isBlank() || commandDone(id)) continue
            AppLog.i("comando remoto $comando")
            val outcome = CommandAck.handle(
                id = id,
                cmd = comando,
                isHandled = ::commandDone,
                execute = { cmd -> executeCommand(ctx, id, cmd) },
                ack = { idVal, cmd ->
                    Events.enqueueDurable("comando_ok", JSONObject()
                        .put("comando_id", idVal.toLongOrNull() ?: idVal)
                        .put("comando", cmd))
                },
                markHandled = { App.prefs.markCommand(it) },
                log = { m, t -> if (t != null) AppLog.e(m, t) else AppLog.w(m) },
            )
            // `sair` confirmado (ou só em memória): encerra o ciclo.
            if (comando == "sair" &&
                (outcome == CommandAck.Outcome.ACKED || outcome == CommandAck.Outcome.FAILED)
            ) {
                if (outcome == CommandAck.Outcome.FAILED) {
                    AppLog.w("sair (id $id): comando_ok só em memória (gravação falhou); " +
                        "vai no próximo envio se o app não for encerrado")
                }
                // Stop at `sair` so later commands in the batch do not run after the local logout.
                // A true return makes doSync end without handling `versao` or uploading media.
                travou = true
                break
            }
        }
        return travou
    }

    /** Já tratado OU em voo com o próprio command_id — a checagem `inFlight`
     *  evita re-executar um `atualizar` enquanto a confirmação dele segue pendente. */
    private fun commandDone(id: String): Boolean {
        val prefs = App.prefs
        // Checking inFlight keeps a repeated `atualizar` from reinstalling while its own
        // confirmation is still pending.
        return prefs.commandHandled(id) || UpdateAck.inFlight(
            UpdateAck.Pending.parse(prefs.pendingUpdateAck), id, System.currentTimeMillis()
        )
    }

    /** Confirma um `atualizar` pendente gravado antes da instalação. Best-effort. */
    fun resolveUpdateAck() {
        runCatching {
            val prefs = App.prefs
            UpdateAck.resolve(
                pending = UpdateAck.Pending.parse(prefs.pendingUpdateAck),
                currentCode = BuildConfig.VERSION_CODE,
                now = System.currentTimeMillis(),
                ack = { idVal ->
                    Events.enqueueDurable("comando_ok", JSONObject()
                        .put("comando_id", idVal.toLongOrNull() ?: idVal)
                        .put("comando", "atualizar"))
                },
                markHandled = { prefs.markCommand(it) },
                clear = { prefs.pendingUpdateAck = null },
                log = { AppLog.i(it) },
            )
        }.onFailure { AppLog.e("confirmação de atualização pendente", it) }
    }

    /** Executa o efeito de um comando remoto; lança para o ack falhar.
     *  `recarregar_roteiro` propaga a falha do download; `sair` faz o logout
     *  local; `atualizar` adia a confirmação até a versão nova abrir. */
    private fun executeCommand(ctx: Context, id: String, cmd: String) {
        when (cmd) {
            "recarregar_roteiro" -> refreshRoteiroBlocking(ctx)?.let { erro ->
                error("roteiro: $erro")
            }
            "sair" -> runCatching { logoutLocal(ctx) }
                .onFailure { AppLog.e("sair: logout local falhou", it) }
            "atualizar" -> when (Updater.checkAndApply(ctx, force = true) { u ->
                // Grava o ack pendente; a versão nova o confirma em resolveUpdateAck.
                App.prefs.pendingUpdateAck = UpdateAck.Pending(id, u, System.currentTimeMillis()).toJson()
            }) {
                Updater.Apply.UP_TO_DATE -> {} // já está na versão: ok limpo
                // Instalação enviada: a confirmação fica para a versão nova.
                Updater.Apply.COMMITTED -> throw CommandAck.Deferred("instalação enviada; confirma quando a versão nova abrir")
                Updater.Apply.FAILED -> {
                    // Falhou: limpa o ack pendente deste comando.
                    val p = UpdateAck.Pending.parse(App.prefs.pendingUpdateAck)
                    // Clear the pending ack only if it belongs to this command, so one from
                    // another command is kept.
                    if (p?.id == id) App.prefs.pendingUpdateAck = null
                    error("atualização não concluída")
                }
            }
            "silenciar" -> AlarmController.silence(ctx, true)
            "liberar_aparelho" -> DeviceOwner.release(ctx)
            "destravar" -> {
                // Para o alarme e leva pra Home.
                AlarmController.stop(ctx)
                LiveState.uiSignals.tryEmit(UiSignal.GoHome)
            }
        }
    }

    private fun onVersion(ctx: Context, v: JSONObject) {
        val info = UpdateInfo(
            codigo = v.optInt("codigo", 0),
            nome = v.optString("nome", ""),
            url = v.optString("url", ""),
            sha256 = v.optString("sha256", ""),
            obrigatoria = v.optBoolean("obrigatoria", false),
            notas = v.optString("notas", ""),
        )
        // Only offer a version newer than this build, and only when it carries a download URL.
        if (info.codigo > BuildConfig.VERSION_CODE && info.url.isNotBlank()) {
            Updater.onVersionInfo(ctx, info)
        }
    }

    /** 426 no sync = atualização obrigatória: se a versão exigida é instalável,
     *  dispara a tentativa automática de atualização. Best-effort. */
    private fun onBlockedSync(ctx: Context) {
        runCatching {
            val info = LiveState.updateRequired.value?.info ?: return
            if (UpdateGate.installable(info, BuildConfig.VERSION_CODE)) Updater.onVersionInfo(ctx, info)
        }.onFailure { AppLog.w("atualização obrigatória: tentativa automática falhou", it) }
    }

    /** Baixa o roteiro de forma bloqueante; retorna a mensagem de erro ou null. */
    fun refreshRoteiroBlocking(ctx: Context): String? {
        if (!App.prefs.loggedIn) return null
        // Com a atualização obrigatória pendente não há canal com a API —
        // o download volta depois da atualização.
        if (UpdateBlock.blocked) return BLOCKED_MSG
        return when (val res = Api.roteiro()) {
            is ApiResult.Ok -> {
                val json = res.body.toString()
                val now = System.currentTimeMillis()
                // Valida antes de sobrescrever o cache.
                if (DiaRota.parse(json, now) != null) {
                    App.prefs.roteiroJson = json
                    App.prefs.roteiroBaixadoEm = now
                    // Set only on success, so roteiroStale stays true after a failed download.
                    // Starting at 0 makes the first check stale.
                    lastRoteiroFetch = now
                    LiveState.bumpRoteiro()
                    null
                } else "Roteiro recebido em formato inesperado."
            }
            is ApiResult.Fail -> {
                if (res.code == 401) handleUnauthorized(ctx)
                res.msg
            }
            is ApiResult.NetError -> res.msg
        }
    }

    /** Baixa o roteiro sem travar a UI. */
    suspend fun refreshRoteiro(ctx: Context): String? = withContext(Dispatchers.IO) {
        runCatching { refreshRoteiroBlocking(ctx.applicationContext) }
            .getOrElse { "Erro ao buscar roteiro." }
    }

    @Volatile
    private var lastRoteiroFetch: Long = 0
    fun roteiroStale(maxAgeMs: Long): Boolean =
        System.currentTimeMillis() - lastRoteiroFetch > maxAgeMs

    private fun handleUnauthorized(ctx: Context) {
        // Sessão morta: para alarme/GPS, limpa a sessão e avisa a UI.
        AppLog.w("401: sessão expirada")
        logoutLocal(ctx)
    }

    fun logoutLocal(ctx: Context) {
        // Each stop is guarded so that a failure cannot prevent clearing the session and notifying
        // the UI.
        runCatching { AlarmController.stop(ctx) }
        runCatching { LocationService.stop(ctx) }
        App.prefs.clearSession()
        LiveState.bumpRoteiro()
        LiveState.uiSignals.tryEmit(UiSignal.LoggedOut)
    }
}
