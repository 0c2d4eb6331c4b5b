/*
 * Coordinate pair whose validity check rejects NaN, out-of-range and exactly 0,0 positions.
 */
package br.com.calvenex.rota.core

data class LatLng(val lat: Double, val lng: Double) {
    fun isValid(): Boolean =
        !lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0)
}
