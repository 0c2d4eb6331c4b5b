/*
 * Renders a warning banner that names the day the loaded route belongs to. Its Atualizar action
 * calls reload with the same scope, callbacks, context and activity the item was built with.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import br.com.calvenex.rota.data.DiaRota
import kotlinx.coroutines.CoroutineScope

internal class HomeRouteWarningItem(
    private val dia: DiaRota,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val activity: MainActivity,
    private val busy: (String) -> Unit,
    private val msg: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
         Banner("Este roteiro é do dia ${dia.data}. Atualize para ver o de hoje.", PC.warning, "Atualizar") {
               reload(scope, busy, ctx, activity, msg)
         }
   }
}
