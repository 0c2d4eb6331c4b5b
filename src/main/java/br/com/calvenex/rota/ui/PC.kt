package br.com.calvenex.rota.ui

import androidx.compose.ui.graphics.Color

/** Paleta fixa do app (tema escuro). */
object PC {
    /**
     * ARGB hex; the FF alpha makes every color fully opaque.
     */
    val Bg = Color(0xFF0A0F1A)
    val Surface = Color(0xFF111A2B)
    val Border = Color(0xFF1E2A44)
    val Primary = Color(0xFF22D3EE)
    val Success = Color(0xFF34D399)
    val Warning = Color(0xFFFBBF24)
    val Error = Color(0xFFF87171)
    val Text = Color(0xFFE5EEF9)
    val TextDim = Color(0xFF93A4C0)
    val OnPrimary = Color(0xFF04131A)
}
