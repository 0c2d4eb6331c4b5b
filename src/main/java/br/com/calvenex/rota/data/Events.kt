package br.com.calvenex.rota.data

import br.com.calvenex.rota.App
import br.com.calvenex.rota.util.AppLog
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/** Fila de eventos do aparelho. */
object Events {
    // Normaliza o instante para precisão de milissegundos; se a conversão falhar, usa o texto original.
    fun nowIso(): String = Instant.now().toString().let {
        // Rounding through epoch millis drops sub-millisecond digits, so a fraction of .123456789
        // prints as .123.
        runCatching { Instant.ofEpochMilli(Instant.parse(it).toEpochMilli()).toString() }.getOrDefault(it)
    }

    /** Enfileira um evento; mescla retnid/cpvnid/aparelho. Devolve o id do
     *  evento (uuid gerado aqui). */
    fun enqueue(tipo: String, fields: JSONObject = JSONObject(), cpvnid: Long? = null, retnid: Long? = null): String {
        return enqueueResult(tipo, fields, cpvnid, retnid).first
    }

    /** Mesma fila, mas devolve se o evento foi gravado (e não ficou só em memória). */
    fun enqueueDurable(tipo: String, fields: JSONObject = JSONObject()): Boolean {
        return enqueueResult(tipo, fields, cpvnid = null, retnid = null).second
    }

    private fun enqueueResult(tipo: String, fields: JSONObject, cpvnid: Long?, retnid: Long?): Pair<String, Boolean> {
        val uuid = UUID.randomUUID().toString()
        val evento = JSONObject().apply {
            put("id", uuid)
            put("tipo", tipo)
            put("em", nowIso())
            // Posição só entra quando já houver uma leitura do GPS.
            LiveState.lastLocation.value?.let {
                put("lat", it.latitude)
                put("lng", it.longitude)
            }
            // Zero is treated the same as null, so the key is left out.
            if (retnid != null && retnid != 0L) put("retnid", retnid)
            if (cpvnid != null && cpvnid != 0L) put("cpvnid", cpvnid)
            put("aparelho_id", App.prefs.deviceId)
            // If reading device info throws, the event is still queued without "aparelho".
            runCatching { put("aparelho", DeviceInfo.aparelho(App.instance)) }
            // Caller fields are copied last, so they override id, tipo, em or any key set above.
            fields.keys().forEach { k -> put(k, fields.get(k)) }
        }
        val persistido = Queues.events.add(evento)
        // Sync state is bumped even when only the in-memory copy exists.
        LiveState.bumpSync()
        if (persistido) {
            AppLog.i("evento $tipo ${cpvnid ?: ""} enfileirado")
        } else {
            AppLog.w(
                "evento $tipo ${cpvnid ?: ""} só em memória (gravação falhou); " +
                    "nova tentativa na próxima gravação"
            )
        }
        return uuid to persistido
    }
}
