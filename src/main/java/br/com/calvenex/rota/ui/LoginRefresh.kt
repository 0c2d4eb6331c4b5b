/*
 * Delegates the route refresh to SyncManager and returns its nullable result unchanged.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import br.com.calvenex.rota.sync.SyncManager

suspend fun loginRefresh(context: Context): String? = SyncManager.refreshRoteiro(context)
