package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.calvenex.rota.data.Parada

/**
 * Bundles everything runParadaDraftAction needs so it can be passed around as a plain no-argument
 * callback.
 */
internal class ParadaDraftAction(
    private val items: List<*>,
    private val parada: Parada,
    private val text: String,
    private val map: SnapshotStateMap<*, *>,
    private val draft: MediaDraft,
    private val context: Context,
    private val onDone: () -> Unit,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
) : () -> Unit {
/**
 * Forwards every captured value unchanged, in constructor order.
 */
override fun invoke() = runParadaDraftAction(items, parada, text, map, draft, context, onDone, stateA, stateB, stateC, stateD, stateE)

}
