/*
 * List-item banner for when location is off or unpermitted; its button tries to open the system
 * location settings.
 */
package br.com.calvenex.rota.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.locationWarning(ctx: Context) {
  // Any exception from startActivity, such as no app handling the intent, is caught and ignored,
  // so a tap never crashes.
  Banner(
    text = "A localização está desligada ou sem permissão. Ligue para continuar as entregas.",
    color = PC.error,
    cta = "Ligar localização",
    onClick = { runCatching { ctx.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } }
  )
}
