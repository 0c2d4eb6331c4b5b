package br.com.calvenex.rota.core

/**
 * Detector de desvio de rota. Pura (recebe a distância já medida e o limiar). Exige
 * [confirmReadings] medições seguidas acima do limiar antes de avisar (uma leitura ruim isolada
 * não dispara) e, depois do alerta, não alerta antes de [silencedUntil] e só re-alerta após
 * [reAlarmMs] ainda fora da rota.
 */
class OffRouteTracker(
    var reAlarmMs: Long = 10 * 60_000L,
    private val confirmReadings: Int = 2,
) {
    private var over = 0
    var offRoute = false
        private set
    var silencedUntil = 0L
    var lastAlarmAt = 0L

    data class Decision(val entered: Boolean, val left: Boolean, val alarm: Boolean)

    /** [distM] null, sem paradas pendentes ou [limitM] <= 0 encerra o desvio. */
    fun update(distM: Double?, limitM: Double, hasPending: Boolean, now: Long): Decision {
        if (distM == null || !hasPending || limitM <= 0) {
            over = 0
            val left = offRoute
            offRoute = false
            return Decision(entered = false, left = left, alarm = false)
        }
        return if (distM > limitM) {
            over++
            val entered = !offRoute && over >= confirmReadings
            if (entered) offRoute = true
            val alarm = offRoute && now >= silencedUntil &&
                (lastAlarmAt == 0L || now - lastAlarmAt >= reAlarmMs)
            if (alarm) lastAlarmAt = now
            Decision(entered, left = false, alarm = alarm)
        } else {
            over = 0
            // Hysteresis: with limit 100 m, a reading of 90 m keeps offRoute; only below 80 m does
            // it leave. This stops flapping near the edge.
            if (offRoute && distM < limitM * 0.8) {
                offRoute = false
                Decision(entered = false, left = true, alarm = false)
            } else {
                Decision(entered = false, left = false, alarm = false)
            }
        }
    }
}
