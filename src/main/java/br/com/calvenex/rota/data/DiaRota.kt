/*
 * Turns a downloaded day-route JSON into an immutable DiaRota holding its routes and their stops,
 * an optional base point, the vehicle plate and the config. Parsing tolerates gaps: missing arrays
 * become empty, and entries that are not objects are skipped. Any exception thrown along the way
 * makes parse return null.
 */
package br.com.calvenex.rota.data

import br.com.calvenex.rota.core.LatLng

import org.json.JSONArray
import org.json.JSONObject

/**
 * paradas is a computed getter, so it flattens and re-sorts the stops on every read. Because
 * sortedBy is stable, stops with equal ordem keep their input order.
 */
data class DiaRota(
    val data: String,
    val placa: String,
    val roteiros: List<Roteiro>,
    val base: LatLng?,
    val config: RotaConfig,
    /** Quando foi baixada (epoch ms). */
    val baixadoEm: Long,
) {
    /** Todas as paradas do dia, na ordem dos roteiros e, dentro, pela `ordem`. */
    val paradas: List<Parada>
        get() = roteiros.flatMap { r -> r.paradas.sortedBy { it.ordem } }

    companion object {
        /** Lê o JSON da rota do dia. Devolve null se for ilegível. */
        fun parse(json: String, baixadoEm: Long): DiaRota? = runCatching {
            val o = JSONObject(json)
            val roteiros = mutableListOf<Roteiro>()
            val arr = o.optJSONArray("roteiros") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val ro = arr.optJSONObject(i) ?: continue
                // A missing retnid reads as 0, and every stop in this route is tagged with that
                // value.
                val retnid = ro.optLong("retnid")
                val paradas = mutableListOf<Parada>()
                val pa = ro.optJSONArray("paradas") ?: JSONArray()
                for (j in 0 until pa.length()) {
                    pa.optJSONObject(j)?.let { paradas.add(Parada.from(it, retnid)) }
                }
                // With retnid 7 and no titulo, the title becomes "Roteiro 7".
                roteiros.add(Roteiro(retnid, ro.optString("titulo", "Roteiro $retnid"), paradas))
            }
            val b = o.optJSONObject("base")
            // Missing coordinates become NaN. The base is kept only if LatLng.isValid accepts the
            // pair; otherwise it is null.
            val base = b?.let { LatLng(it.optDouble("lat", Double.NaN), it.optDouble("lng", Double.NaN)) }
                ?.takeIf { it.isValid() }
            // If veiculo is absent, placa is stored as an empty string.
            DiaRota(
                data = o.optString("data", ""),
                placa = o.optJSONObject("veiculo")?.optString("placa", "") ?: "",
                roteiros = roteiros,
                base = base,
                config = RotaConfig.from(o.optJSONObject("config")),
                baixadoEm = baixadoEm,
            )
        }.getOrNull()
    }
}
