/*
 * Lays out the next-stop section inside a column. It shows a heading, the stop's cliente and its
 * endereco, then two full-width buttons. The first button hands the stop and ctx to navigateTo.
 * The second calls nav with a Scr.Stop built from the stop's cpvnid, so the caller decides which
 * screen change follows.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.data.Parada

internal class HomeNextStopCard(private val next: Parada, private val ctx: Context, private val nav: (Scr) -> Unit) {

   @Composable
   operator fun invoke(columnScope: ColumnScope) {
         Text("PRÓXIMA PARADA", color = PC.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
         Spacer(Modifier.height(4.dp))
         Text(next.cliente, color = PC.text, fontSize = 21.sp, fontWeight = FontWeight.Bold)
         Text(next.endereco, color = PC.textDim, fontSize = 16.sp)
         Spacer(Modifier.height(12.dp))
         BigButton("Navegar", Modifier.fillMaxWidth(), height = 64.dp) {
               navigateTo(ctx, next)
            }
         Spacer(Modifier.height(8.dp))
         OutlineBigButton("Abrir parada e marcar entrega", Modifier.fillMaxWidth()) {
               // Only the stop's cpvnid goes into the screen value, not the whole Parada.
               nav(Scr.Stop(next.cpvnid))
            }
   }
}
