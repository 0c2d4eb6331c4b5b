package br.com.calvenex.rota.data

import br.com.calvenex.rota.core.Geo
import org.json.JSONObject

/**
 * Parâmetros de comportamento do app.
 * Os defaults aqui valem quando o servidor não envia `parametros`
 * (null) ou quando um valor vem fora das guardas.
 */
data class RotaConfig(
    val raioChegadaM: Double = 250.0,
    val permanenciaMinS: Int = 90,
    val desvioRotaKm: Double = 5.0,
    val intervaloGpsS: Int = 30,
    /** Telefone do escritório, ou "" se ausente. */
    val telefoneEscritorio: String = "",
) {
    companion object {
        /**
         * Missing or non-numeric keys take the defaults. The GPS interval is clamped, not
         * defaulted: 0 or -5 becomes 10 and 500 becomes 120. A deviation of 2 km is raised to 5.
         */
        fun from(o: JSONObject?): RotaConfig {
            if (o == null) return RotaConfig()
            // Here d only supplies the fallback values.
            val d = RotaConfig()
            // Guardas: valores não positivos caem no default; desvio no
            // mínimo 5 km; intervalo do GPS entre 10 e 120 s.
            return RotaConfig(
                raioChegadaM = o.optDouble("raio_chegada_m", d.raioChegadaM)
                    .takeIf { it > 0 } ?: d.raioChegadaM,
                permanenciaMinS = o.optInt("permanencia_min_s", d.permanenciaMinS)
                    .takeIf { it > 0 } ?: d.permanenciaMinS,
                desvioRotaKm = o.optDouble("desvio_rota_km", d.desvioRotaKm)
                    .takeIf { it > 0 }?.coerceAtLeast(Geo.MIN_DESVIO_KM) ?: d.desvioRotaKm,
                intervaloGpsS = o.optInt("intervalo_gps_s", d.intervaloGpsS)
                    .coerceIn(10, 120),
                telefoneEscritorio = o.optString("telefone_escritorio", ""),
            )
        }
    }
}
