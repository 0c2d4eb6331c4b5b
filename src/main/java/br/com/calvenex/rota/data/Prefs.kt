package br.com.calvenex.rota.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Preferências persistentes: servidor, sessão, roteiro em cache e estados locais. */
class Prefs(ctx: Context) {
    companion object {
        // Endereço da rede interna.
        const val URL_INTERNA = "http://interno.example:5080/api/app/v1"
        // Endereço de produção (padrão de serverUrl).
        const val URL_PROD = "https://app.example/api/app/v1"
        val SP_ZONE: ZoneId = ZoneId.of("America/Sao_Paulo")
        /**
         * The day key is ISO yyyy-MM-dd in São Paulo time, so the day changes at midnight there
         * whatever the device's own zone.
         */
        fun hojeSp(): String = LocalDate.now(SP_ZONE).toString()
    }

    private val sp: SharedPreferences = ctx.getSharedPreferences("prime_rota", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", URL_PROD) ?: URL_PROD
        set(v) = sp.edit().putString("server_url", v.trim().trimEnd('/')).apply()

    /** Modo de demonstração. */
    var fakeMode: Boolean
        get() = sp.getBoolean("fake_mode", false)
        set(v) = sp.edit().putBoolean("fake_mode", v).apply()

    // ---- identidade do aparelho (gerada uma vez) ----
    val deviceId: String
        @Synchronized get() {
            var id = sp.getString("device_id", null)
            // A blank stored id is replaced just like a missing one.
            if (id.isNullOrBlank()) {
                id = UUID.randomUUID().toString()
                // commit(): gravação síncrona do id gerado.
                sp.edit().putString("device_id", id).commit()
            }
            return id
        }

    // ---- sessão ----
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var tokenExpira: String?
        get() = sp.getString("token_expira", null)
        set(v) = sp.edit().putString("token_expira", v).apply()
    var placa: String
        get() = sp.getString("placa", "") ?: ""
        set(v) = sp.edit().putString("placa", v).apply()
    var veiculoJson: String
        get() = sp.getString("veiculo", "{}") ?: "{}"
        set(v) = sp.edit().putString("veiculo", v).apply()

    /**
     * A blank token counts as logged out.
     */
    val loggedIn get() = !token.isNullOrBlank()

    // ---- cache do roteiro do dia ----
    var roteiroJson: String?
        get() = sp.getString("roteiro_json", null)
        set(v) = sp.edit().putString("roteiro_json", v).apply()
    /**
     * Reads 0 when no download time was stored.
     */
    var roteiroBaixadoEm: Long
        get() = sp.getLong("roteiro_em", 0L)
        set(v) = sp.edit().putLong("roteiro_em", v).apply()

    /** Roteiro reconstruído do cache. Null = sem roteiro local. */
    fun loadDia(): DiaRota? = roteiroJson?.let { DiaRota.parse(it, roteiroBaixadoEm) }

    // ---- estado tocado localmente ----
    // Mapa cpvnid → status; descartado se o dia gravado em "_dia" não for o de hoje.
    @Synchronized
    fun localStatus(): Map<Long, String> {
        // Unreadable JSON is treated as an empty map.
        val raw = runCatching { JSONObject(sp.getString("local_status", "{}") ?: "{}") }.getOrElse { JSONObject() }
        // Entries from an earlier day stay stored but are never returned until the next
        // setLocalStatus overwrites them.
        if (raw.optString("_dia") != hojeSp()) return emptyMap()
        val out = HashMap<Long, String>()
        // Keys that don't parse as Long are skipped.
        for (k in raw.keys()) if (k != "_dia") k.toLongOrNull()?.let { out[it] = raw.optString(k) }
        return out
    }

    @Synchronized
    fun setLocalStatus(cpvnid: Long, status: String) {
        var raw = runCatching { JSONObject(sp.getString("local_status", "{}") ?: "{}") }.getOrElse { JSONObject() }
        // On a day change the whole object is replaced, so every earlier entry is dropped.
        if (raw.optString("_dia") != hojeSp()) raw = JSONObject().put("_dia", hojeSp())
        raw.put(cpvnid.toString(), status)
        sp.edit().putString("local_status", raw.toString()).apply()
    }

    // Idempotência de comandos (ids já tratados, mantidos os últimos 100).
    @Synchronized
    fun commandHandled(id: String): Boolean {
        val arr = runCatching { JSONArray(sp.getString("cmds", "[]")) }.getOrElse { JSONArray() }
        for (i in 0 until arr.length()) if (arr.optString(i) == id) return true
        return false
    }

    @Synchronized
    fun markCommand(id: String) {
        val arr = runCatching { JSONArray(sp.getString("cmds", "[]")) }.getOrElse { JSONArray() }
        val keep = JSONArray()
        // Keeps the newest 99, so at most 100 remain with the new id. For example, a 100-entry
        // list is copied from index 1.
        for (i in (arr.length() - 99).coerceAtLeast(0) until arr.length()) keep.put(arr.optString(i))
        keep.put(id)
        sp.edit().putString("cmds", keep.toString()).apply()
    }

    // ---- diagnóstico de sync ----
    var lastSyncOk: Long
        get() = sp.getLong("last_sync_ok", 0L)
        set(v) = sp.edit().putLong("last_sync_ok", v).apply()
    var lastSyncErro: String
        get() = sp.getString("last_sync_erro", "") ?: ""
        set(v) = sp.edit().putString("last_sync_erro", v).apply()

    // ---- último estado conhecido da localização ----
    var locationWasOn: Boolean
        get() = sp.getBoolean("loc_on", true)
        set(v) = sp.edit().putBoolean("loc_on", v).apply()

    // ---- alarme de desvio ----
    var silencedUntil: Long  // fim do silenciamento
        get() = sp.getLong("silenced_until", 0L)
        set(v) = sp.edit().putLong("silenced_until", v).apply()
    var lastAlarmAt: Long    // início do último alarme (cooldown)
        get() = sp.getLong("last_alarm_at", 0L)
        set(v) = sp.edit().putLong("last_alarm_at", v).apply()
    var offRouteSince: Long  // início da permanência fora da rota
        get() = sp.getLong("off_route_since", 0L)
        set(v) = sp.edit().putLong("off_route_since", v).apply()
    // Volume anterior ao alarme; -1 = nenhum guardado. Gravado com commit().
    var alarmPrevVolume: Int
        get() = sp.getInt("alarm_prev_volume", -1)
        set(v) { sp.edit().putInt("alarm_prev_volume", v).commit() }

    // ---- mapa em tema escuro (padrão claro) ----
    var mapDark: Boolean
        get() = sp.getBoolean("map_dark", false)
        set(v) = sp.edit().putBoolean("map_dark", v).apply()

    // ---- tela de boas-vindas ----
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboarding_done", false)
        set(v) = sp.edit().putBoolean("onboarding_done", v).apply()

    // ---- atualização do APK: manifesto persistido + caminho/versão do APK baixado.
    var updateJson: String?                 // último manifesto recebido.
        get() = sp.getString("update_json", null)
        set(v) = sp.edit().putString("update_json", v).apply()
    var updateApkPath: String?              // caminho local do APK já baixado.
        get() = sp.getString("update_apk", null)
        set(v) = sp.edit().putString("update_apk", v).apply()
    var updateApkCodigo: Int                // código da versão do APK baixado.
        get() = sp.getInt("update_apk_codigo", 0)
        set(v) = sp.edit().putInt("update_apk_codigo", v).apply()

    // ---- atualização obrigatória ----
    var updateRequiredJson: String?         // último manifesto obrigatório recebido.
        get() = sp.getString("update_required", null)
        set(v) { sp.edit().putString("update_required", v).commit() }
    var pendingUpdateAck: String?           // confirmação de atualização ainda a reportar.
        get() = sp.getString("pending_update_ack", null)
        set(v) { sp.edit().putString("pending_update_ack", v).commit() }

    // ---- liberação do aparelho ----
    var deviceReleased: Boolean        // aparelho já liberado.
        get() = sp.getBoolean("device_released", false)
        set(v) { sp.edit().putBoolean("device_released", v).commit() }
    var releaseIncomplete: Boolean     // liberação não concluída.
        get() = sp.getBoolean("release_incomplete", false)
        set(v) { sp.edit().putBoolean("release_incomplete", v).commit() }

    // ---- crash-loop ----
    // Mais de 3 registros numa janela de 10 min ativam o bloqueio. Gravado com commit().
    var crashLoopBlocked: Boolean
        get() = sp.getBoolean("crash_loop_blocked", false)
        set(v) { sp.edit().putBoolean("crash_loop_blocked", v).commit() }

    /** Registra uma queda, descarta registros com mais de 10 min e avalia o bloqueio. */
    @Synchronized
    fun recordCrash(now: Long) {
        val arr = runCatching { JSONArray(sp.getString("crashes", "[]")) }.getOrElse { JSONArray() }
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val t = arr.optLong(i)
            // Only records less than 600000 ms (10 min) before now are kept.
            if (now - t < 10 * 60_000L) keep.put(t)
        }
        keep.put(now)
        val e = sp.edit().putString("crashes", keep.toString())
        // The fourth record inside the window sets the block, and nothing here clears it. The list
        // and the flag are written in one commit.
        if (keep.length() > 3) e.putBoolean("crash_loop_blocked", true)
        e.commit()
    }

    /** Quedas registradas nos últimos 3 min (sem alterar estado). */
    fun recentCrashes(now: Long): Int {
        val arr = runCatching { JSONArray(sp.getString("crashes", "[]")) }.getOrElse { JSONArray() }
        var n = 0
        // Window is 180000 ms. This only counts and writes nothing.
        for (i in 0 until arr.length()) if (now - arr.optLong(i) < 3 * 60_000L) n++
        return n
    }

    /** Limpa os registros de quedas; o bloqueio não é alterado. */
    fun clearCrashes() {
        sp.edit().putString("crashes", "[]").apply()
    }

    fun clearSession() {
        // The device id, server URL, placa, handled command ids and crash records are left in
        // place.
        sp.edit().remove("token").remove("token_expira").remove("veiculo")
            .remove("roteiro_json").remove("roteiro_em").remove("local_status")
            .remove("off_route_since").apply()
    }
}
