package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.calvenex.rota.data.DiaRota
import br.com.calvenex.rota.data.Parada
import kotlinx.coroutines.CoroutineScope

// Builds the home screen's list content from the captured screen state.
class HomeScreenLambda11(
    val online: Boolean,
    val hasRoute: Boolean,
    val isToday: Boolean,
    val rota: DiaRota?,
    val paradas: List<Parada>,
    val busyFlag: Boolean,
    val next: Parada?,
    val busyState: MutableState<String>,
    val msgState: MutableState<String>,
    val loading: State<Boolean>,
    val context: Context,
    val scope: CoroutineScope,
    val showDialog: State<Boolean>,
    val onReload: () -> Unit,
    val selected: State<Scr>,
    val onNavigate: (Scr) -> Unit,
    val error: State<String?>,
    val label: String,
    val timestamp: Long,
    val index: Int,
    val activity: MainActivity,
    val extras: Map<String, String>
) : Function1<LazyListScope, Unit> {
    /**
     * Forwards every captured value, plus the list scope last, to homeScreenLambda. Keep the
     * argument order in step with its parameters, because several share a type and a swap would
     * still compile (busyState and msgState are both MutableState<String>).
     */
    override fun invoke(lazyListScope: LazyListScope) {
      homeScreenLambda(online, hasRoute, isToday, rota, paradas, busyFlag, next, busyState, msgState, loading, context, scope, showDialog, onReload, selected, onNavigate, error, label, timestamp, index, activity, extras, lazyListScope)
    }
}
