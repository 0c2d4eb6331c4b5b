/*
 * Draws the label of the password visibility toggle from the showPass state.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LoginTextButtonContent(showPass: MutableState<Boolean>) {
    // While showPass is true the label reads Ocultar; otherwise it reads Mostrar.
    Text(if (showPass.value) "Ocultar" else "Mostrar", color = PC.primary)
}
