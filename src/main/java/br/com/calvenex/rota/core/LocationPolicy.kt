package br.com.calvenex.rota.core

/**
 * Regras PURAS de obtenção de localização. Ficam no :core para serem
 * testadas sem Android.
 */
object LocationPolicy {
    const val MOVING_INTERVAL_S = 10
    const val STOPPED_INTERVAL_S = 30
    const val FALLBACK_AFTER_MS = 120_000L
    const val MAX_DISPLAY_ACCURACY_M = 5000f
    const val MAX_DECISION_ACCURACY_M = 50f

    /** 2 min sem fix desde o último fix fused (ou desde o pedido) → fallback. */
    fun needsFallback(now: Long, lastFusedFixAt: Long, requestedAt: Long): Boolean {
        // Later of the two; if both are zero it never triggers. Requested at 1000 ms with no fix:
        // fallback from 121000.
        val ref = maxOf(lastFusedFixAt, requestedAt)
        return ref > 0L && now - ref >= FALLBACK_AFTER_MS
    }

    fun intervalS(moving: Boolean): Int = if (moving) MOVING_INTERVAL_S else STOPPED_INTERVAL_S

    /** Precisão conhecida e dentro de [MAX_DECISION_ACCURACY_M]. */
    fun usableForDecisions(hasAccuracy: Boolean, accuracyM: Float): Boolean =
        hasAccuracy && accuracyM >= 0f && accuracyM <= MAX_DECISION_ACCURACY_M
}
