/*
 * Keeps the process-wide mandatory-update block raised by a server 426 in two places:
 * LiveState.updateRequired for observers and App.prefs.updateRequiredJson so it survives restarts.
 * Each method that changes the block writes both. restore rebuilds the block at start-up and drops
 * it once the running version meets the minimum. onBlocked merges each new 426 into it, and clear
 * removes it. While blocked, networkAllowed throttles network use. installNow resolves an
 * installable version, either stored or fetched from Api.versao, then downloads and installs it
 * through Updater, reporting failures through LiveState.updateStatus.
 */
package br.com.calvenex.rota.update

import android.content.Context
import br.com.calvenex.rota.App
import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.data.LiveState
import br.com.calvenex.rota.data.UpdateInfo
import br.com.calvenex.rota.net.Api
import br.com.calvenex.rota.net.ApiResult
import br.com.calvenex.rota.notify.Notifs
import br.com.calvenex.rota.util.AppLog
import org.json.JSONObject

/**
 * Estado de bloqueio disparado pelo gate 426 do servidor, válido para todo o processo.
 * Enquanto bloqueado, a rede é tentada no máximo uma vez a cada 5 minutos ([networkAllowed]).
 */
object UpdateBlock {

    /**
     * Epoch ms of the last network attempt counted while blocked. 0 means none yet, which
     * networkDue treats as due.
     */
    @Volatile private var lastNetworkAttempt = 0L

    /** Reconstrói o estado de bloqueio a partir das preferências. */
    fun restore() {
        val stored = UpdateGate.Required.parse(App.prefs.updateRequiredJson)
        // A missing or unparseable preference yields null, and stillBlocked is false for null, so
        // the else branch also clears corrupt data.
        val stillBlocked = UpdateGate.stillBlocked(stored, BuildConfig.VERSION_CODE)
        if (stillBlocked) LiveState.updateRequired.value = stored
        else {
            if (stored != null) AppLog.i(
                "atualização obrigatória atendida (mínimo ${stored.minimo}, versão ${BuildConfig.VERSION_CODE})"
            )
            // Removing the stored JSON keeps a satisfied block from being restored on the next
            // start.
            App.prefs.updateRequiredJson = null
            LiveState.updateRequired.value = null
        }
    }

    /**
     * Reads only LiveState, so it reflects the stored block only after restore has copied it
     * there.
     */
    val blocked: Boolean get() = LiveState.updateRequired.value != null

    /** Trata o corpo de um 426; ignora quando ele não exige atualização. */
    fun onBlocked(body: JSONObject?) {
        val now = System.currentTimeMillis()
        // parse426 returns null when the body lacks atualizar:true or the current version already
        // meets the minimum; in that case nothing changes.
        val incoming = UpdateGate.parse426(
            httpCode = 426,
            body = body,
            currentCode = BuildConfig.VERSION_CODE,
            now = now
        ) ?: return

        val previous = LiveState.updateRequired.value
        val firstBlock = previous == null
        // merge keeps the earlier since and keeps an older complete version over a new incomplete
        // one.
        val merged = UpdateGate.merge(previous, incoming)

        // A received 426 counts as an attempt, so networkAllowed denies network for the next five
        // minutes.
        lastNetworkAttempt = now
        App.prefs.updateRequiredJson = merged.toJson()
        LiveState.updateRequired.value = merged

        // Oferece a versão exigida como atualização disponível quando ela for mais nova.
        if (UpdateGate.installable(merged.info, BuildConfig.VERSION_CODE) &&
            (LiveState.updateAvailable.value?.codigo ?: 0) < merged.info.codigo
        ) {
            // For example, an available codigo 12 is replaced by a required 15 that has url and
            // sha256; an available 15 or higher is left alone.
            LiveState.updateAvailable.value = merged.info
        }

        // Only the change from unblocked to blocked logs and notifies; repeated 426s stay silent.
        if (firstBlock) {
            AppLog.w(
                "atualização obrigatória: mínimo ${merged.minimo}, versão atual " +
                    "${BuildConfig.VERSION_CODE}; filas mantidas"
            )
            // A notification failure is swallowed, and the block already written above stays in
            // place.
            runCatching {
                Notifs.update(
                    App.instance,
                    "Atualização obrigatória do Prime Rota",
                    "Toque para atualizar. Nada se perde: as entregas vão depois.",
                    null
                )
            }
        }
    }

    /** Libera o bloqueio e cancela a notificação. */
    fun clear(motivo: String) {
        // Returns early when there is nothing to clear, so it neither logs nor cancels a
        // notification.
        if (LiveState.updateRequired.value == null && App.prefs.updateRequiredJson == null) return
        AppLog.i("atualização obrigatória liberada ($motivo)")
        App.prefs.updateRequiredJson = null
        LiveState.updateRequired.value = null
        Notifs.cancel(App.instance, Notifs.ID_UPDATE)
    }

    /** Enquanto bloqueado, permite rede no máximo a cada [UpdateGate.BLOCKED_RETRY_MS]. */
    @Synchronized
    fun networkAllowed(): Boolean {
        val now = System.currentTimeMillis()
        // When unblocked this always passes and the timestamp is untouched. When blocked, with a
        // stamp at 1_000_000, a call at 1_240_000 is denied and one at 1_300_000 passes. A clock
        // that moved backwards also passes.
        if (!UpdateGate.networkDue(blocked, lastNetworkAttempt, now)) return false
        if (blocked) lastNetworkAttempt = now
        return true
    }

    /** Devolve a versão instalável: a guardada no bloqueio ou a consultada no servidor. */
    fun resolveInfo(): UpdateInfo? {
        val required = LiveState.updateRequired.value
        val stored = required?.info
        // A complete, newer stored version is used without any network call.
        if (UpdateGate.installable(stored, BuildConfig.VERSION_CODE)) return stored

        LiveState.updateStatus.value = "Consultando a versão nova…"
        return when (val result = Api.versao()) {
            is ApiResult.Ok -> {
                val fresh = UpdateGate.info(result.body)
                if (UpdateGate.installable(fresh, BuildConfig.VERSION_CODE)) {
                    // Re-reads LiveState after the request and updates only a block that still
                    // exists; when unblocked, the fresh version is returned without being
                    // persisted.
                    val current = LiveState.updateRequired.value
                    if (current != null) {
                        val updated = current.copy(info = fresh)
                        App.prefs.updateRequiredJson = updated.toJson()
                        LiveState.updateRequired.value = updated
                    }
                    fresh
                } else {
                    LiveState.updateStatus.value =
                        "A versão nova ainda não está disponível no servidor. Fale com a logística."
                    null
                }
            }
            is ApiResult.Fail -> {
                LiveState.updateStatus.value = "Não consegui consultar a versão nova (${result.code})."
                null
            }
            is ApiResult.NetError -> {
                LiveState.updateStatus.value = result.msg
                null
            }
        }
    }

    /** Baixa e instala a versão nova; devolve null em sucesso ou a mensagem de erro. */
    fun installNow(ctx: Context): String? {
        val app = ctx.applicationContext
        // ifBlank turns a blank status into null, so the fixed fallback text is used instead of an
        // empty message.
        val info = resolveInfo() ?: return LiveState.updateStatus.value?.ifBlank { null }
            ?: "Não consegui consultar a versão nova."
        Updater.remember(info)
        val apk = Updater.ensureDownloaded(app, info)
            ?: return LiveState.updateStatus.value?.ifBlank { null } ?: "Não consegui baixar."
        // null means Updater.install returned true; any string is an error for the caller to show.
        return if (Updater.install(app, apk, info.sha256, info.codigo)) null
        else LiveState.updateStatus.value?.ifBlank { null } ?: "Não consegui instalar."
    }
}
