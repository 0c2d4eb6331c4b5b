/*
 * Draws a two-line outcome header inside a caller's column: the stop's client name in bold, then
 * the result in the colour the caller passes.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.data.Parada
import br.com.calvenex.rota.data.Status

internal class OutcomeResultContent(
    private val parada: Parada,
    private val resultado: String,
    private val color: Color,
) {
@Composable
    fun ColumnScope.Content() {
        Text(parada.cliente, color = PC.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // resultado holds a code, and Status.label turns it into the text shown.
        Text("Resultado: " + Status.label(resultado), color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

}
