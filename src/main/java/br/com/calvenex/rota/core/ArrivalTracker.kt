package br.com.calvenex.rota.core

/**
 * Detecta CHEGADAS a paradas com permanência mínima ("dwell") e partidas com
 * histerese. Puro: o relógio ([now]) entra como parâmetro.
 *
 * Paradas sem posição válida são ignoradas; uma posição NaN nunca fica
 * dentro do raio (NaN ≤ raio é falso).
 */
class ArrivalTracker {
    data class Stop(val cpvnid: Long, val pos: LatLng, val resolved: Boolean)
    data class Result(val arrivals: List<Long>, val departures: List<Long>)

    /**
     * Entry time in ms; cleared on leaving the radius, so dwell restarts on re-entry.
     */
    private val insideSince = HashMap<Long, Long>()
    val arrived = HashSet<Long>()
    val departed = HashSet<Long>()

    /**
     * Atualiza permanências e devolve cpvnids que ACABARAM de cumprir o dwell
     * (mínimo de [dwellS] segundos dentro do raio) e os que partiram (mais de
     * 1,5× o raio após a chegada). Só após uma partida a parada pode gerar
     * nova chegada.
     */
    fun update(
        p: LatLng,
        stops: List<Stop>,
        radiusM: Double,
        dwellS: Int,
        now: Long
    ): Result {
        val arrivals = ArrayList<Long>()
        val departures = ArrayList<Long>()
        for (s in stops) {
            if (!s.pos.isValid()) continue
            val d = Geo.distanceM(p, s.pos)
            if (d <= radiusM) {
                val since = insideSince.getOrPut(s.cpvnid) { now }
                // dwellS = 60 needs now − since ≥ 60000 ms; the Long multiply avoids Int overflow.
                if (s.cpvnid !in arrived && now - since >= dwellS * 1000L) {
                    arrived.add(s.cpvnid)
                    // A stop is never in both arrived and departed.
                    departed.remove(s.cpvnid)
                    arrivals.add(s.cpvnid)
                }
            } else {
                insideSince.remove(s.cpvnid)
                // With radius 100 m, going beyond 100 m only resets dwell; a departure needs over
                // 150 m.
                if (s.cpvnid in arrived && s.cpvnid !in departed && d > radiusM * 1.5) {
                    departed.add(s.cpvnid)
                    arrived.remove(s.cpvnid)
                    departures.add(s.cpvnid)
                }
            }
        }
        return Result(arrivals, departures)
    }
}
