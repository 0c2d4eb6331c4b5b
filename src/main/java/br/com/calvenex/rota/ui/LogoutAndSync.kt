/*
 * Runs the server-side part of logout after a best-effort sync.
 */
package br.com.calvenex.rota.ui

import android.content.Context

import br.com.calvenex.rota.net.Api
import br.com.calvenex.rota.net.ApiResult
import br.com.calvenex.rota.sync.SyncManager

/**
 * Tenta sincronizar os pendentes (falhas são ignoradas) e depois encerra a sessão no
 * servidor via [Api.logout], devolvendo o resultado embrulhado em [Result].
 */
suspend fun logoutAndSync(ctx: Context): Result<ApiResult> {
  // The sync outcome and any exception are discarded, so logout is always attempted afterward.
  runCatching { SyncManager.syncNow(ctx) }
  // A thrown exception becomes Result.failure instead of reaching the caller.
  return runCatching { Api.logout() }
}
