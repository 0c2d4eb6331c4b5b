/*
 * Holds the app's fixed color palette, which composables such as the password toggle label read
 * directly.
 */
package br.com.calvenex.rota.ui

import androidx.compose.ui.graphics.Color

/** Paleta fixa do app (tema escuro). */
object PC {
    /**
     * Every value starts with 0xFF, so all colors are fully opaque.
     */
    val bg = Color(0xFF0A0F1A)
    val surface = Color(0xFF111A2B)
    val border = Color(0xFF1E2A44)
    val primary = Color(0xFF22D3EE)
    val success = Color(0xFF34D399)
    val warning = Color(0xFFFBBF24)
    val error = Color(0xFFF87171)
    val text = Color(0xFFE5EEF9)
    val textDim = Color(0xFF93A4C0)
    val onPrimary = Color(0xFF04131A)
}
