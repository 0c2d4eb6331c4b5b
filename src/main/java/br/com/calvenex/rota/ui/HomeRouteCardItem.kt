/*
 * Renders a lazy-list card for the home screen when there is nothing to deliver, and words its
 * title by whether a route day has been loaded. Its one action passes the coroutine scope, the
 * busy and msg callbacks, the context and the activity straight to reload. The refresh work and
 * its status reporting happen there.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.calvenex.rota.data.DiaRota
import kotlinx.coroutines.CoroutineScope

// Card shown when there is no stop to deliver today.
internal class HomeRouteCardItem(
    private val dia: DiaRota?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val activity: MainActivity,
    private val busy: (String) -> Unit,
    private val msg: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
         Card(Modifier.fillMaxWidth()) {
            // A null dia means no route has been loaded yet, and any non-null dia gets the
            // no-deliveries-today wording.
            Text(if (dia == null) "Roteiro ainda não carregado" else "Nenhuma entrega designada para hoje", color = PC.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Quando a logística designar o roteiro para esta placa, ele aparece aqui. Toque em atualizar.", color = PC.textDim, fontSize = 16.sp)
            Spacer(Modifier.height(12.dp))
            BigButton("Atualizar roteiro", Modifier.fillMaxWidth()) {
                  reload(scope, busy, ctx, activity, msg)
            }
         }
   }
}
