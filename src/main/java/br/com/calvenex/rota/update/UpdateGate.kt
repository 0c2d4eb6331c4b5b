package br.com.calvenex.rota.update

import br.com.calvenex.rota.data.UpdateInfo
import org.json.JSONObject

/**
 * Regras puras do bloqueio por versão mínima (HTTP 426), sem dependência de Android.
 */
object UpdateGate {

    /** Mensagem padrão quando o servidor não manda `msg`. */
    const val DEFAULT_MSG: String =
        "Atualize o Prime Rota para continuar. Toque em \"Atualizar agora\"."

    /** Intervalo mínimo entre tentativas de rede enquanto bloqueado. */
    const val BLOCKED_RETRY_MS: Long = 5L * 60L * 1000L

    /** @param since quando o bloqueio começou (epoch ms). */
    data class Required(
        val minimo: Int,
        val info: UpdateInfo,
        val msg: String,
        val since: Long
    ) {
        fun toJson(): String = JSONObject()
            .put("minimo", minimo)
            .put("msg", msg)
            .put("since", since)
            .put("versao", infoJson(info))
            .toString()

        companion object {
            /** Somente um mínimo estritamente positivo representa bloqueio real. */
            fun parse(json: String?): Required? {
                if (json.isNullOrBlank()) return null
                return runCatching {
                    val o = JSONObject(json)
                    val minimo = o.optInt("minimo", 0)
                    // A non-positive minimo or unparsable JSON yields null, which callers treat as
                    // not blocked.
                    if (minimo <= 0) return@runCatching null
                    Required(
                        minimo = minimo,
                        info = info(o.optJSONObject("versao")),
                        msg = o.optString("msg", ""),
                        since = o.optLong("since", 0L)
                    )
                }.getOrNull()
            }
        }
    }

    /** Campos vazios viram [UpdateInfo] incapaz de instalar. */
    fun info(v: JSONObject?): UpdateInfo = UpdateInfo(
        codigo = v?.optInt("codigo", 0) ?: 0,
        nome = v?.optString("nome", "") ?: "",
        url = v?.optString("url", "") ?: "",
        sha256 = v?.optString("sha256", "") ?: "",
        obrigatoria = true,
        notas = v?.optString("notas", "") ?: ""
    )

    fun infoJson(i: UpdateInfo): JSONObject = JSONObject()
        .put("codigo", i.codigo)
        .put("nome", i.nome)
        .put("url", i.url)
        .put("sha256", i.sha256)
        .put("notas", i.notas)

    /** true só se a entrega existe, é maior que [currentCode] e traz url+sha para conferir o APK. */
    fun installable(i: UpdateInfo?, currentCode: Int): Boolean =
        i != null && i.codigo > currentCode && i.url.isNotBlank() && i.sha256.isNotBlank()

    /**
     * Interpreta o contrato do gate. Um 426 sem `atualizar:true` não bloqueia.
     */
    fun parse426(httpCode: Int, body: JSONObject?, currentCode: Int, now: Long): Required? {
        if (httpCode != 426 || body == null || !body.optBoolean("atualizar", false)) return null
        val versao = body.optJSONObject("versao")
        val info = info(versao)
        // Minimum fallback chain: top-level minimo, then versao.minimo, then codigo when it is
        // above current, else current+1. With current 40 and no minimo: codigo 42 gives 42, codigo
        // 38 gives 41.
        val serverMinimo = body.optInt("minimo", 0).takeIf { it > 0 }
            ?: versao?.optInt("minimo", 0)?.takeIf { it > 0 }
            ?: info.codigo.takeIf { it > currentCode }
            ?: (currentCode + 1)
        // A minimum the installed version already meets does not block.
        if (currentCode >= serverMinimo) return null
        return Required(
            minimo = serverMinimo,
            info = info,
            msg = body.optString("msg", "").ifBlank { DEFAULT_MSG },
            since = now
        )
    }

    /** true enquanto [currentCode] estiver abaixo do mínimo exigido. */
    fun stillBlocked(r: Required?, currentCode: Int): Boolean =
        r != null && currentCode < r.minimo

    /** Combina com o bloqueio anterior: mantém o [Required.since] antigo e prefere a versão completa. */
    fun merge(old: Required?, new: Required): Required {
        if (old == null) return new
        val selectedInfo = when {
            // New info wins only when complete. Otherwise the old info is kept if its codigo is at
            // least as high. Old 42 with url and sha plus new codigo 0 keeps the old 42.
            new.info.codigo > 0 && new.info.url.isNotBlank() && new.info.sha256.isNotBlank() -> new.info
            old.info.codigo >= new.info.codigo -> old.info
            else -> new.info
        }
        // minimo and msg always come from the newer 426. Only since is carried over.
        return new.copy(
            info = selectedInfo,
            since = old.since
        )
    }

    /** Espera entre tentativas automáticas; null depois da terceira falha. */
    fun autoRetryDelayMs(failures: Int): Long? = when (failures) {
        // 0 failures or more than 3 return null, meaning no automatic retry.
        1 -> 5_000L
        2 -> 15_000L
        3 -> 30_000L
        else -> null
    }

    /** Limite global ao Worker: no máximo uma tentativa da rede a cada 5 minutos enquanto bloqueado. */
    fun networkDue(blocked: Boolean, lastAttempt: Long, now: Long): Boolean =
        !blocked || lastAttempt <= 0L || now - lastAttempt >= BLOCKED_RETRY_MS || now < lastAttempt
}
