package br.com.calvenex.rota.sync

import org.json.JSONObject

/**
 * Confirmação do comando `atualizar`.
 *
 * Regra: o ack fica pendente até a versão instalada atender o alvo pedido
 * (`versionCode >= target`). O prazo de [TTL_MS] evita pendência eterna
 * quando a versão nunca chega ao alvo.
 *
 * Objeto em Kotlin puro, do próprio estilo de `CommandAck`: sem `Context`,
 * sem SharedPreferences, e `ack` é um lambda que devolve se gravou.
 */
object UpdateAck {

    /** 1 hora. */
    const val TTL_MS: Long = 60 * 60 * 1000L

    /**
     * Pendência de ack de `atualizar`: id do comando, versão alvo e instante
     * em que foi registrada.
     */
    data class Pending(val id: String, val target: Int, val at: Long) {
        fun toJson(): String = JSONObject()
            .put("id", id).put("target", target).put("at", at).toString()

        companion object {
            fun parse(js: String?): Pending? {
                if (js.isNullOrBlank()) return null
                return runCatching {
                    val o = JSONObject(js)
                    // A missing `at` becomes 0, which is far older than the TTL. Unless the
                    // version already meets the target, `resolve` expires it on the first call.
                    Pending(o.getString("id"), o.getInt("target"), o.optLong("at", 0L))
                }.getOrNull()?.takeIf { it.id.isNotBlank() && it.target > 0 }
            }
        }
    }

    enum class Outcome { NONE, ACKED, ACK_NOT_SAVED, EXPIRED, WAITING }

    /**
     * Resolve a pendência ao abrir o app. [ack] só conta como recebido se
     * gravar no disco. `markHandled` e `clear` só rodam depois de salvar o
     * ack de versão.
     *
     * Ainda menor que o alvo (caso “baixou mas o usuário não instalou” que o
     * [TTL_MS] cobre): mantém a pendência enquanto está dentro do prazo E o
     * `at` não está mais de [ttlMs] no futuro; fora disso, limpa a pendência
     * e devolve [Outcome.EXPIRED].
     */
    fun resolve(
        pending: Pending?,
        currentCode: Int,
        now: Long,
        ack: (id: String) -> Boolean,
        markHandled: (id: String) -> Unit,
        clear: () -> Unit,
        log: (String) -> Unit,
        ttlMs: Long = TTL_MS
    ): Outcome {
        if (pending == null) return Outcome.NONE
        if (currentCode >= pending.target) {
            // On a failed write, neither `markHandled` nor `clear` runs, so the pending entry
            // stays and the next call tries the ack again.
            if (!ack(pending.id)) {
                log("atualizar (id ${pending.id}): versão $currentCode ativa, " +
                    "mas comando_ok não gravado no disco; nova tentativa no próximo sync")
                return Outcome.ACK_NOT_SAVED
            }
            markHandled(pending.id)
            clear()
            log("atualizar (id ${pending.id}): versão $currentCode ativa (alvo ${pending.target}); comando_ok gravado")
            return Outcome.ACKED
        }
        // With a 1 h TTL and `at` at 10:00, `now` at 10:59 gives WAITING and 11:01 expires. The
        // second check expires an `at` more than 1 h ahead of `now`.
        val fresh = now - pending.at <= ttlMs && pending.at <= now + ttlMs
        if (fresh) return Outcome.WAITING
        // Cleared without `ack` or `markHandled`, so the id is still unhandled and a resend of it
        // is processed again.
        clear()
        log("atualizar (id ${pending.id}): versão $currentCode ainda menor que ${pending.target} " +
            "após o prazo; sem confirmação, nova tentativa no reenvio")
        return Outcome.EXPIRED
    }

    /**
     * Indica se o mesmo id já tem uma atualização em andamento dentro do
     * prazo, para não reiniciar o instalador quando o servidor reenvia o id.
     */
    fun inFlight(pending: Pending?, id: String, now: Long, ttlMs: Long = TTL_MS): Boolean =
        pending != null && pending.id == id && now - pending.at <= ttlMs
}
