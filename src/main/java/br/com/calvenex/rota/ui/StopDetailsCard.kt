/*
 * Lays out a stop's details inside a column: the customer, the address and any complement, where
 * the address came from, the order and stop number, a status chip, any justification, and a button
 * that starts navigation. All data comes from the Parada, status and Context given at
 * construction.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.data.Parada

class StopDetailsCard(
    private val stop: Parada,
    private val status: String,
    private val ctx: Context
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(stop.cliente, color = PC.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(stop.endereco, color = PC.text, fontSize = 17.sp)
        if (stop.complemento.isNotBlank()) {
            Text(stop.complemento, color = PC.textDim, fontSize = 16.sp)
        }
        // If the address came from the invoice, a warning chip naming the source replaces the
        // plain source line. Otherwise that line shows only when a source is set.
        if (stop.enderecoDaNota) {
            Spacer(Modifier.height(6.dp))
            TagChip("Endereço da nota fiscal (${stop.enderecoFonte})", PC.warning)
        } else if (stop.enderecoFonte.isNotBlank()) {
            Text("Endereço do ${stop.enderecoFonte}", color = PC.textDim, fontSize = 13.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text("Pedido ${stop.pedido} • Parada ${stop.ordem}", color = PC.textDim, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        StatusChip(status)
        if (stop.justificativa.isNotBlank()) {
            Text("Justificativa: ${stop.justificativa}", color = PC.textDim, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Remembering the lambda keyed on ctx and stop keeps the same click handler across
        // recompositions until either one changes.
        BigButton("Navegar", Modifier.fillMaxWidth(), height = 64.dp, onClick = remember(ctx, stop) { { navigateTo(ctx, stop) } })
    }

}
