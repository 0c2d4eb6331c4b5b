/*
 * Sealed set of navigation destinations, so a when over Scr can be exhaustive; fixed screens are
 * objects, per-item screens carry a Long id.
 */
package br.com.calvenex.rota.ui

// ── Navegação ─────────────────────────────────────────────────

sealed class Scr {
    data object Login   : Scr()
    data object Home    : Scr()
    data object Perms   : Scr()
    data object Help    : Scr()
    data object Pending : Scr()
    data class Stop(val id: Long) : Scr()
    /**
     * Data class equality compares id and resultado, so the same id with a different resultado is
     * a distinct destination.
     */
    data class Outcome(val id: Long, val resultado: String) : Scr()
    data class Ocorr(val id: Long) : Scr()
}
