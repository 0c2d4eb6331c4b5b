/*
 * Runs one sync, then clears busy and sets msg to the returned error, or to a success text when
 * the error is null.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.calvenex.rota.sync.SyncManager

internal suspend fun syncAndReport(context: Context, busy: MutableState<String>, msg: MutableState<String>) {
    val err = SyncManager.syncNow(context)
    busy.value = ""
    msg.value = err ?: "Tudo enviado."
}
