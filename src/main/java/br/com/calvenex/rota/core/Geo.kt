package br.com.calvenex.rota.core

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

object Geo {
    /** Distância haversine em metros. */
    fun distanceM(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val la1 = Math.toRadians(a.lat)
        val la2 = Math.toRadians(b.lat)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Clamps rounding above 1, which would make asin return NaN.
        return 2 * EARTH_R_M * Math.asin(min(1.0, sqrt(h)))
    }

    /**
     * Distância de [p] até o SEGMENTO [a]-[b], em metros (projeção local
     * equirretangular; exata o bastante para comparação de desvio).
     */
    fun distanceToSegmentM(p: LatLng, a: LatLng, b: LatLng): Double {
        // Metres per degree, 2π·EARTH_R_M/360; longitude is scaled by the cosine of p's latitude.
        val kx = 111_195.08023353292 * cos(Math.toRadians(p.lat)) // m p/ grau de longitude
        val ky = 111_195.08023353292                              // m p/ grau de latitude
        val ax = (a.lng - p.lng) * kx
        val ay = (a.lat - p.lat) * ky
        val bx = (b.lng - p.lng) * kx
        val by = (b.lat - p.lat) * ky
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // For a near-zero segment, return the distance to a and avoid dividing by zero.
        if (len2 < 1e-9) return sqrt(ax * ax + ay * ay)
        // Projection parameter clamped to the ends: t = 0 is a, t = 1 is b.
        val t = (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + dx * t
        val cy = ay + dy * t
        return sqrt(cx * cx + cy * cy)
    }

    /** Menor distância de [p] a qualquer segmento da polilinha (metros). */
    fun distanceToPolylineM(p: LatLng, line: List<LatLng>): Double? {
        // A dropped point joins its neighbours into one segment.
        val pts = line.filter { it.isValid() }
        if (pts.isEmpty()) return null
        if (pts.size == 1) return distanceM(p, pts[0])
        var best = Double.MAX_VALUE
        for (i in 0 until pts.size - 1) {
            val d = distanceToSegmentM(p, pts[i], pts[i + 1])
            if (d < best) best = d
        }
        return best
    }

    /** Traçado da rota: base → paradas na ordem → base. Pula posições inválidas. */
    fun routeLine(base: LatLng?, stops: List<LatLng>): List<LatLng> {
        val out = ArrayList<LatLng>()
        // Base at both ends closes the loop; without a valid base only the stops remain.
        if (base != null && base.isValid()) out.add(base)
        out.addAll(stops.filter { it.isValid() })
        if (base != null && base.isValid()) out.add(base)
        return out
    }

    /** Limiar de desvio em relação à polilinha, em km. */
    const val MIN_DESVIO_KM = 5.0
    private const val EARTH_R_M = 6_371_008.8
}
