/*
 * Logs out from the Home screen, with the server step first and the local step second.
 */
package br.com.calvenex.rota.ui

import android.content.Context

import br.com.calvenex.rota.sync.SyncManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Botão "Sair" na Home. Roda [logoutAndSync] em IO e, qualquer que seja o resultado,
 * limpa o estado de ocupado e encerra a sessão local.
 */
internal suspend fun signOut(ctx: Context, setBusy: (String) -> Unit) {
  // The returned Result is ignored, so local logout happens even when the server call failed.
  withContext(Dispatchers.IO) { logoutAndSync(ctx) }
  // An empty string marks the screen as no longer busy.
  setBusy("")
  SyncManager.logoutLocal(ctx)
}
